/*
 * Signs in to the stub as alice and takes GxTaskRepository through one task's life. It loads the
 * quick-init projects, creates a task, updates it, then closes it and lists my tasks with and
 * without closed ones. Each step is checked against what the repository returns from the stub.
 */
package com.fennora.gxchatmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fennora.android.gxtask.core.GxTaskRepository;
import com.fennora.android.gxtask.model.GxTaskItem;
import com.fennora.android.gxtask.model.GxTaskQuickInit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The task board calls against the stub, through GxChatEnvironment.postJson. */
@RunWith(RobolectricTestRunner.class)
public class TaskBoardTest {
    private App app;

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void quickInitMyTasksCreateUpdateAndClose() throws Exception {
        app = App.signedIn("alice", "alice-pass");
        Context context = RuntimeEnvironment.getApplication();
        GxTaskRepository tasks = new GxTaskRepository();

        GxTaskQuickInit init = tasks.loadQuickInit(context);
        assertEquals("Мои задачи", init.findProject("P-1").name);

        // The blank second tag must be dropped, since only one tag comes back from the create.
        GxTaskItem created = tasks.createTask(context, new GxTaskRepository.TaskDraft(
                "Позвонить", "Клиенту", null, 1, 1, Arrays.asList("работа", " ")));
        assertEquals("Позвонить", created.name);
        assertEquals(1, created.tags.size());
        assertEquals("работа", created.tags.get(0).tag);

        // The update passes a new draft with an empty tag list, which must leave the task with no
        // tags.
        GxTaskItem updated = tasks.updateTask(context, created.id, new GxTaskRepository.TaskDraft(
                "Позвонить вечером", "Клиенту", "2026-12-11", 2, 0, Collections.<String>emptyList()));
        assertEquals("Позвонить вечером", updated.name);
        assertEquals("2026-12-11", updated.endDate);
        assertTrue(updated.tags.isEmpty());

        // The list without closed tasks counts the task only until it is closed; after that it
        // shows only when closed tasks are included.
        assertEquals(1, tasks.loadMyTasks(context, null, false).items.size());
        assertTrue(tasks.setTaskClosed(context, created.id, true).closed);
        assertEquals(0, tasks.loadMyTasks(context, null, false).items.size());
        assertEquals(1, tasks.loadMyTasks(context, null, true).items.size());
    }
}
