/*
 * Caches resolved objects and resolves the uncached ones on a single background thread through
 * GxObjectRepository, delivering results through callbacks on the main looper. resolveAsync splits
 * its input into cache hits and distinct misses, then sends all the misses in one repository call.
 * Each loaded object is cached under its uuid and under every requested reference that matches it.
 * resolveOneAsync checks the cache first and otherwise delegates to resolveAsync with a
 * single-item list.
 */
package com.fennora.android.gxobject.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fennora.android.gxobject.model.GxObjectRef;
import com.fennora.android.gxobject.model.GxObjectResolved;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Основной кэшируемый сервис. Внутренние запросы выполняются в фоне и кэшируются.
 */
public final class GxObjectService {
    /**
     * Synchronized because callers write to it on their own thread while the executor writes to it
     * on its thread. Entries are only ever removed by clearCache.
     */
    private final Map<String, GxObjectResolved> cache = Collections.synchronizedMap(new LinkedHashMap<String, GxObjectResolved>());
    /**
     * One worker thread, so repository calls run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ResolveCallback {
        void onResolved(List<GxObjectResolved> objects);
        void onError(Exception error);
    }

    public interface ObjectCallback {
        void onResolved(GxObjectResolved object);
        void onError(Exception error);
    }

    public void put(GxObjectResolved object) {
        // Stored only under the uuid, so lookups by a reference string miss until resolveAsync has
        // mapped that reference.
        cache.put(object.getUuid(), object);
    }

    public GxObjectResolved get(String objectRefOrUuid) {
        // A null or whitespace-only argument returns null without touching the cache.
        String ref = trimToNull(objectRefOrUuid);
        if (ref == null) return null;
        return cache.get(ref);
    }

    public void clearCache() {
        cache.clear();
    }

    public void resolveAsync(Context context,
                             List<String> uuidOrRefs,
                             String view,
                             String surface,
                             String writeContext,
                             ResolveCallback callback) {
        // The set drops repeated misses but keeps first-seen order. With nothing cached, input
        // ["a", " a ", "b"] yields refs [a, b]. A repeated hit is still added to cached twice.
        final Set<String> unique = new LinkedHashSet<>();
        List<GxObjectResolved> cached = new ArrayList<>();
        for (String raw : uuidOrRefs) {
            String ref = trimToNull(raw);
            if (ref == null) continue;
            GxObjectResolved object = cache.get(ref);
            if (object != null) cached.add(object);
            else unique.add(ref);
        }
        // Even when everything is cached, or the input is empty or blank, the callback is posted
        // rather than called directly.
        if (unique.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override public void run() { callback.onResolved(cached); }
            });
            return;
        }

        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    List<String> refs = new ArrayList<>(unique);
                    List<GxObjectResolved> loaded = GxObjectRepository.resolve(
                            context.getApplicationContext(),
                            refs,
                            view,
                            surface,
                            writeContext
                    );
                    // Since && binds tighter than ||, a reference matches if it equals the uuid,
                    // or if it parses and both its type code and token match the object.
                    for (int i = 0; i < loaded.size(); i++) {
                        GxObjectResolved object = loaded.get(i);
                        cache.put(object.getUuid(), object);
                        for (String ref : refs) {
                            GxObjectRef parsed = GxObjectRef.parse(ref);
                            if (ref.equals(object.getUuid()) || parsed != null && parsed.typeCode().equals(object.getTypeCode())
                                    && parsed.token().equals(object.getToken())) cache.put(ref, object);
                        }
                    }
                    // Cached hits come first in input order, then loaded objects in whatever order
                    // the repository returned them.
                    final List<GxObjectResolved> out = new ArrayList<>(cached);
                    out.addAll(loaded);
                    mainHandler.post(new Runnable() {
                        @Override public void run() { callback.onResolved(out); }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() { callback.onError(e); }
                    });
                }
            }
        });
    }

    public void resolveOneAsync(Context context,
                                String uuidOrRef,
                                String view,
                                String surface,
                                String writeContext,
                                final ObjectCallback callback) {
        final GxObjectResolved cached = get(uuidOrRef);
        if (cached != null) {
            // Unlike resolveAsync, a cache hit invokes the callback synchronously on the calling
            // thread.
            callback.onResolved(cached);
            return;
        }
        final String ref = uuidOrRef;
        resolveAsync(context, Collections.singletonList(uuidOrRef), view, surface, writeContext, new ResolveCallback() {
            @Override public void onResolved(List<GxObjectResolved> objects) {
                // A blank argument lands here: get returns null, resolveAsync finds no refs and
                // posts an empty list, and the error object carries the untrimmed argument.
                if (objects.isEmpty()) callback.onResolved(GxObjectResolved.error(ref, "Объект не найден", null));
                else callback.onResolved(objects.get(0));
            }

            @Override public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Returns the trimmed string, or null for null or empty-after-trim input.
     */
    private static String trimToNull(String value) {
        if (value == null) return null;
        String out = value.trim();
        return out.isEmpty() ? null : out;
    }
}
