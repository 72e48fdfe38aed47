package com.fennora.android.gxchat;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int gxchat_fragment = 2131427381;

        public static int gxchat_composer_view = 2131427380;
    }

    public static final class xml {
        private xml() {
        }

        public static int gxchat_file_paths = 2131886082;
    }

    public static final class id {
        private id() {
        }

        public static int gxChatAttachButton = 2131230998;

        public static int gxChatAttachmentMenuPanel = 2131230999;

        public static int gxChatAttachmentPreview = 2131231000;

        public static int gxChatAttachmentPreviewScroll = 2131231001;

        public static int gxChatBackButton = 2131231002;

        public static int gxChatBotCommandsButton = 2131231003;

        public static int gxChatBotCommandsMenuPanel = 2131231004;

        public static int gxChatBotRuntimeNotice = 2131231005;

        public static int gxChatBotRuntimeNoticeAction = 2131231006;

        public static int gxChatBotRuntimeNoticeDot = 2131231007;

        public static int gxChatBotRuntimeNoticeText = 2131231008;

        public static int gxChatBotStartButton = 2131231009;

        public static int gxChatBotStartPane = 2131231010;

        public static int gxChatChannelFilterBar = 2131231011;

        public static int gxChatChannelFilterScroll = 2131231012;

        public static int gxChatComposerCard = 2131231013;

        public static int gxChatComposerDivider = 2131231014;

        public static int gxChatComposerPane = 2131231015;

        public static int gxChatComposerStatus = 2131231016;

        public static int gxChatContentFrame = 2131231017;

        public static int gxChatEmojiButton = 2131231018;

        public static int gxChatEmojiPanel = 2131231019;

        public static int gxChatEmojiStrip = 2131231020;

        public static int gxChatFeaturedStack = 2131231021;

        public static int gxChatHeader = 2131231022;

        public static int gxChatHeaderAvatar = 2131231023;

        public static int gxChatHeaderDivider = 2131231024;

        public static int gxChatHeaderInfoButton = 2131231025;

        public static int gxChatHeaderSearchButton = 2131231026;

        public static int gxChatInlineResultsPanel = 2131231027;

        public static int gxChatKeyboardButton = 2131231028;

        public static int gxChatKeyboardDraftPreview = 2131231029;

        public static int gxChatListContainer = 2131231030;

        public static int gxChatListFilterBar = 2131231031;

        public static int gxChatListFilterScroll = 2131231032;

        public static int gxChatListMoreButton = 2131231033;

        public static int gxChatListPane = 2131231034;

        public static int gxChatListRecycler = 2131231035;

        public static int gxChatListRecyclerPane = 2131231036;

        public static int gxChatListScroll = 2131231037;

        public static int gxChatListSearchClose = 2131231038;

        public static int gxChatListSearchPane = 2131231039;

        public static int gxChatListSearchToggle = 2131231040;

        public static int gxChatListSectionTitle = 2131231041;

        public static int gxChatListSelectionApply = 2131231042;

        public static int gxChatListSelectionCancel = 2131231043;

        public static int gxChatListSelectionHint = 2131231044;

        public static int gxChatListSelectionPane = 2131231045;

        public static int gxChatListSelectionSchedule = 2131231046;

        public static int gxChatListSelectionStatus = 2131231047;

        public static int gxChatListTopBar = 2131231048;

        public static int gxChatListTopBarTitle = 2131231049;

        public static int gxChatMessageInput = 2131231050;

        public static int gxChatMessagesRecycler = 2131231051;

        public static int gxChatOperatorSignatureButton = 2131231052;

        public static int gxChatPinnedActions = 2131231053;

        public static int gxChatPinnedBar = 2131231054;

        public static int gxChatPinnedCountAction = 2131231055;

        public static int gxChatPinnedCountBadge = 2131231056;

        public static int gxChatPinnedCountChevron = 2131231057;

        public static int gxChatPinnedDate = 2131231058;

        public static int gxChatPinnedDots = 2131231059;

        public static int gxChatPinnedPreview = 2131231060;

        public static int gxChatPinnedTextBlock = 2131231061;

        public static int gxChatPinnedThumbFallback = 2131231062;

        public static int gxChatPinnedThumbImage = 2131231063;

        public static int gxChatPinnedThumbWrap = 2131231064;

        public static int gxChatPinnedTitle = 2131231065;

        public static int gxChatPinnedUnpinButton = 2131231066;

        public static int gxChatReplyAccentLine = 2131231067;

        public static int gxChatReplyBody = 2131231068;

        public static int gxChatReplyClose = 2131231069;

        public static int gxChatReplyKeyboardPanel = 2131231070;

        public static int gxChatReplyModeIcon = 2131231071;

        public static int gxChatReplyPreview = 2131231072;

        public static int gxChatReplyTitle = 2131231073;

        public static int gxChatRoot = 2131231074;

        public static int gxChatScheduledBadge = 2131231075;

        public static int gxChatScheduledSubtitle = 2131231076;

        public static int gxChatScheduledTitle = 2131231077;

        public static int gxChatScheduledTopBar = 2131231078;

        public static int gxChatScrollBottomBadge = 2131231079;

        public static int gxChatScrollBottomButton = 2131231080;

        public static int gxChatScrollBottomButtonWrap = 2131231081;

        public static int gxChatSearchButton = 2131231082;

        public static int gxChatSearchInput = 2131231083;

        public static int gxChatSearchProgress = 2131231084;

        public static int gxChatSelectionCancel = 2131231085;

        public static int gxChatSelectionCopy = 2131231086;

        public static int gxChatSelectionDelete = 2131231087;

        public static int gxChatSelectionForward = 2131231088;

        public static int gxChatSelectionHint = 2131231089;

        public static int gxChatSelectionPane = 2131231090;

        public static int gxChatSelectionStatus = 2131231091;

        public static int gxChatSendAsNotice = 2131231092;

        public static int gxChatSendAsPane = 2131231093;

        public static int gxChatSendAsSelector = 2131231094;

        public static int gxChatSendButton = 2131231095;

        public static int gxChatSendProgress = 2131231096;

        public static int gxChatSessionPane = 2131231097;

        public static int gxChatSessionSearchBack = 2131231098;

        public static int gxChatSessionSearchChrome = 2131231099;

        public static int gxChatSessionSearchClose = 2131231100;

        public static int gxChatSessionSearchCounter = 2131231101;

        public static int gxChatSessionSearchFilterAll = 2131231102;

        public static int gxChatSessionSearchFilterFiles = 2131231103;

        public static int gxChatSessionSearchFilterImages = 2131231104;

        public static int gxChatSessionSearchFilterLinks = 2131231105;

        public static int gxChatSessionSearchFilters = 2131231106;

        public static int gxChatSessionSearchFiltersScroll = 2131231107;

        public static int gxChatSessionSearchInput = 2131231108;

        public static int gxChatSessionSearchLoadMore = 2131231109;

        public static int gxChatSessionSearchNext = 2131231110;

        public static int gxChatSessionSearchPane = 2131231111;

        public static int gxChatSessionSearchPrev = 2131231112;

        public static int gxChatSessionSearchResultsEmpty = 2131231113;

        public static int gxChatSessionSearchResultsList = 2131231114;

        public static int gxChatSessionSearchResultsPanel = 2131231115;

        public static int gxChatSessionSearchResultsScroll = 2131231116;

        public static int gxChatSessionSearchRetry = 2131231117;

        public static int gxChatSessionSearchStatus = 2131231118;

        public static int gxChatSplitDivider = 2131231119;

        public static int gxChatSplitPlaceholder = 2131231120;

        public static int gxChatSubtitle = 2131231121;

        public static int gxChatTagsFilterBar = 2131231122;

        public static int gxChatTagsFilterBarInline = 2131231123;

        public static int gxChatTagsFilterScroll = 2131231124;

        public static int gxChatTagsFilterScrollInline = 2131231125;

        public static int gxChatTitle = 2131231126;

        public static int gxChatTypingIndicatorPane = 2131231127;

        public static int gxChatTypingIndicatorText = 2131231128;

        public static int gxchat_keyboard_button_busy = 2131231129;

        public static int gxchat_message_author_label = 2131231130;

        public static int gxchat_message_bubble = 2131231131;

        public static int gxchat_message_comments_button = 2131231132;

        public static int gxchat_message_delivery_icon = 2131231133;

        public static int gxchat_message_forwarded_badge = 2131231134;

        public static int gxchat_message_meta = 2131231135;

        public static int gxchat_message_more_button = 2131231136;

        public static int gxchat_message_operator_signature_name = 2131231137;

        public static int gxchat_message_plain_incoming_divider = 2131231138;

        public static int gxchat_message_retry_button = 2131231139;

        public static int gxchat_message_rich = 2131231140;

        public static int gxchat_message_selection_marker = 2131231141;

        public static int gxchat_message_sender_actor_caption = 2131231142;

        public static int gxchat_message_text = 2131231143;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int gxchat_attachment_chip_background = 2131165352;

        public static int gxchat_attachment_menu_background = 2131165353;

        public static int gxchat_attachment_menu_item_background = 2131165354;

        public static int gxchat_composer_panel_background = 2131165355;

        public static int gxchat_composer_preview_background = 2131165356;

        public static int gxchat_emoji_chip_background = 2131165357;

        public static int gxchat_icon_button_background = 2131165358;

        public static int gxchat_list_row_background = 2131165359;

        public static int gxchat_pinned_bar_background = 2131165360;

        public static int gxchat_pinned_count_badge_background = 2131165361;

        public static int gxchat_pinned_thumb_background = 2131165362;

        public static int gxchat_reply_mode_icon_background = 2131165363;

        public static int gxchat_scheduled_bar_background = 2131165364;

        public static int gxchat_scheduled_icon_background = 2131165365;

        public static int gxchat_scroll_bottom_badge_background = 2131165366;

        public static int gxchat_search_background = 2131165367;

        public static int gxchat_segment_background = 2131165368;

        public static int gxchat_text_cursor = 2131165369;

        public static int gxchat_typing_indicator_background = 2131165370;

        public static int gxform_button_primary_background = 2131165373;

        public static int gxform_button_secondary_background = 2131165374;

        public static int gxform_input_background = 2131165375;

        public static int gxform_input_error_background = 2131165376;

        public static int gxform_panel_background = 2131165377;

        public static int gxform_select_background = 2131165378;

        public static int ic_chat_max = 2131165401;

        public static int ic_chat_telegram = 2131165402;

        public static int ic_chat_vk = 2131165403;

        public static int ic_chat_web = 2131165404;

        public static int ic_chat_whatsapp = 2131165405;

        public static int ic_gxchat_arrow_back_24 = 2131165410;

        public static int ic_gxchat_attach_24 = 2131165411;

        public static int ic_gxchat_bell_24 = 2131165412;

        public static int ic_gxchat_bell_off_24 = 2131165413;

        public static int ic_gxchat_bot_24 = 2131165414;

        public static int ic_gxchat_camera_24 = 2131165415;

        public static int ic_gxchat_check_24 = 2131165416;

        public static int ic_gxchat_chevron_down_24 = 2131165417;

        public static int ic_gxchat_chevron_up_24 = 2131165418;

        public static int ic_gxchat_clock_24 = 2131165419;

        public static int ic_gxchat_close_24 = 2131165420;

        public static int ic_gxchat_copy_24 = 2131165421;

        public static int ic_gxchat_delivery_failed_24 = 2131165422;

        public static int ic_gxchat_delivery_queued_24 = 2131165423;

        public static int ic_gxchat_delivery_read_24 = 2131165424;

        public static int ic_gxchat_delivery_sent_24 = 2131165425;

        public static int ic_gxchat_edit_24 = 2131165426;

        public static int ic_gxchat_emoji_24 = 2131165427;

        public static int ic_gxchat_eraser_24 = 2131165428;

        public static int ic_gxchat_external_24 = 2131165429;

        public static int ic_gxchat_file_24 = 2131165430;

        public static int ic_gxchat_hourglass_24 = 2131165431;

        public static int ic_gxchat_image_24 = 2131165432;

        public static int ic_gxchat_info_24 = 2131165433;

        public static int ic_gxchat_keyboard_24 = 2131165434;

        public static int ic_gxchat_location_24 = 2131165435;

        public static int ic_gxchat_logout_24 = 2131165436;

        public static int ic_gxchat_menu_24 = 2131165437;

        public static int ic_gxchat_more_vert_24 = 2131165438;

        public static int ic_gxchat_notification_24 = 2131165439;

        public static int ic_gxchat_open_24 = 2131165440;

        public static int ic_gxchat_pin_24 = 2131165441;

        public static int ic_gxchat_pin_off_24 = 2131165442;

        public static int ic_gxchat_refresh_24 = 2131165443;

        public static int ic_gxchat_reply_24 = 2131165444;

        public static int ic_gxchat_search_24 = 2131165445;

        public static int ic_gxchat_send_24 = 2131165446;

        public static int ic_gxchat_settings_24 = 2131165447;

        public static int ic_gxchat_trash_24 = 2131165448;

        public static int ic_gxchat_users_24 = 2131165449;

        public static int ic_gxcontacts_person_add_24 = 2131165450;

        public static int ic_gxcontacts_phone_24 = 2131165451;
    }

    public static final class string {
        private string() {
        }

        public static int gxchat_acl_failed_soft = 2131689626;

        public static int gxchat_acl_loading = 2131689627;

        public static int gxchat_action_already_running = 2131689628;

        public static int gxchat_action_busy = 2131689629;

        public static int gxchat_action_chat_info = 2131689630;

        public static int gxchat_action_clear_history = 2131689631;

        public static int gxchat_action_color = 2131689632;

        public static int gxchat_action_color_blue = 2131689633;

        public static int gxchat_action_color_clear = 2131689634;

        public static int gxchat_action_color_gray = 2131689635;

        public static int gxchat_action_color_green = 2131689636;

        public static int gxchat_action_color_red = 2131689637;

        public static int gxchat_action_color_yellow = 2131689638;

        public static int gxchat_action_copy = 2131689639;

        public static int gxchat_action_copy_session_id = 2131689640;

        public static int gxchat_action_delete = 2131689641;

        public static int gxchat_action_delete_bot_messages = 2131689642;

        public static int gxchat_action_delete_group = 2131689643;

        public static int gxchat_action_edit = 2131689644;

        public static int gxchat_action_failed = 2131689645;

        public static int gxchat_action_leave_group = 2131689646;

        public static int gxchat_action_mark_read = 2131689647;

        public static int gxchat_action_mark_unread = 2131689648;

        public static int gxchat_action_menu_attachments_preview = 2131689649;

        public static int gxchat_action_mute_notifications = 2131689650;

        public static int gxchat_action_open = 2131689651;

        public static int gxchat_action_pin = 2131689652;

        public static int gxchat_action_reply = 2131689653;

        public static int gxchat_action_retry = 2131689654;

        public static int gxchat_action_retry_short = 2131689655;

        public static int gxchat_action_select = 2131689656;

        public static int gxchat_action_unmute_notifications = 2131689657;

        public static int gxchat_action_unpin = 2131689658;

        public static int gxchat_agent_draft_empty = 2131689659;

        public static int gxchat_agent_draft_label = 2131689660;

        public static int gxchat_agent_stream_label = 2131689661;

        public static int gxchat_agent_streaming_label = 2131689662;

        public static int gxchat_ai_suggestion_cancel_edit = 2131689663;

        public static int gxchat_ai_suggestion_copy = 2131689664;

        public static int gxchat_ai_suggestion_dismiss = 2131689665;

        public static int gxchat_ai_suggestion_dismiss_failed = 2131689666;

        public static int gxchat_ai_suggestion_edit = 2131689667;

        public static int gxchat_ai_suggestion_edit_hint = 2131689668;

        public static int gxchat_ai_suggestion_processing = 2131689669;

        public static int gxchat_ai_suggestion_send = 2131689670;

        public static int gxchat_ai_suggestion_send_failed = 2131689671;

        public static int gxchat_ai_suggestion_title = 2131689672;

        public static int gxchat_attach_error = 2131689673;

        public static int gxchat_attachment = 2131689674;

        public static int gxchat_attachment_action_copy_link = 2131689675;

        public static int gxchat_attachment_action_copy_location = 2131689676;

        public static int gxchat_attachment_action_download = 2131689677;

        public static int gxchat_attachment_action_open = 2131689678;

        public static int gxchat_attachment_action_share = 2131689679;

        public static int gxchat_attachment_download_failed = 2131689680;

        public static int gxchat_attachment_download_started = 2131689681;

        public static int gxchat_attachment_download_unavailable = 2131689682;

        public static int gxchat_attachment_downloaded = 2131689683;

        public static int gxchat_attachment_downloading = 2131689684;

        public static int gxchat_attachment_link_copied = 2131689685;

        public static int gxchat_attachment_location_copied = 2131689686;

        public static int gxchat_attachment_menu_camera = 2131689687;

        public static int gxchat_attachment_menu_camera_hint = 2131689688;

        public static int gxchat_attachment_menu_contact = 2131689689;

        public static int gxchat_attachment_menu_contact_hint = 2131689690;

        public static int gxchat_attachment_menu_files = 2131689691;

        public static int gxchat_attachment_menu_files_hint = 2131689692;

        public static int gxchat_attachment_menu_keyboard = 2131689693;

        public static int gxchat_attachment_menu_keyboard_hint = 2131689694;

        public static int gxchat_attachment_menu_location = 2131689695;

        public static int gxchat_attachment_menu_location_hint = 2131689696;

        public static int gxchat_attachment_menu_media = 2131689697;

        public static int gxchat_attachment_menu_media_hint = 2131689698;

        public static int gxchat_attachment_menu_own_contact = 2131689699;

        public static int gxchat_attachment_menu_own_contact_hint = 2131689700;

        public static int gxchat_attachment_not_downloaded = 2131689701;

        public static int gxchat_attachment_share_chooser = 2131689702;

        public static int gxchat_attachment_sheet_subtitle_files = 2131689703;

        public static int gxchat_attachment_sheet_subtitle_full = 2131689704;

        public static int gxchat_attachment_sheet_subtitle_keyboard_only = 2131689705;

        public static int gxchat_attachment_sheet_title = 2131689706;

        public static int gxchat_attachment_tap_to_download = 2131689707;

        public static int gxchat_attachment_uploading_tile = 2131689708;

        public static int gxchat_attachments_disabled = 2131689709;

        public static int gxchat_attachments_limit = 2131689710;

        public static int gxchat_bot_access_current = 2131689711;

        public static int gxchat_bot_access_denied = 2131689712;

        public static int gxchat_bot_access_empty = 2131689713;

        public static int gxchat_bot_access_grant = 2131689714;

        public static int gxchat_bot_access_grant_title = 2131689715;

        public static int gxchat_bot_access_intro = 2131689716;

        public static int gxchat_bot_access_level_operate = 2131689717;

        public static int gxchat_bot_access_level_view = 2131689718;

        public static int gxchat_bot_access_revoke = 2131689719;

        public static int gxchat_bot_access_revoke_message = 2131689720;

        public static int gxchat_bot_access_revoke_title = 2131689721;

        public static int gxchat_bot_access_role_select = 2131689722;

        public static int gxchat_bot_access_saved = 2131689723;

        public static int gxchat_bot_access_saving = 2131689724;

        public static int gxchat_bot_access_title = 2131689725;

        public static int gxchat_bot_action_disable = 2131689726;

        public static int gxchat_bot_action_enable = 2131689727;

        public static int gxchat_bot_action_open_dialogs = 2131689728;

        public static int gxchat_bot_card_title = 2131689729;

        public static int gxchat_bot_commands_menu = 2131689730;

        public static int gxchat_bot_disable_message = 2131689731;

        public static int gxchat_bot_enable_message = 2131689732;

        public static int gxchat_bot_entrypoint = 2131689733;

        public static int gxchat_bot_info_code = 2131689734;

        public static int gxchat_bot_info_mode = 2131689735;

        public static int gxchat_bot_info_sessions = 2131689736;

        public static int gxchat_bot_info_unread = 2131689737;

        public static int gxchat_bot_manager = 2131689738;

        public static int gxchat_bot_menu_access = 2131689739;

        public static int gxchat_bot_menu_info = 2131689740;

        public static int gxchat_bot_operator = 2131689741;

        public static int gxchat_bot_roles_empty = 2131689742;

        public static int gxchat_bot_row_cd = 2131689743;

        public static int gxchat_bot_runtime_enable_answer = 2131689744;

        public static int gxchat_bot_runtime_mode_changed = 2131689745;

        public static int gxchat_bot_runtime_off_employee = 2131689746;

        public static int gxchat_bot_runtime_off_user = 2131689747;

        public static int gxchat_bot_runtime_suggested = 2131689748;

        public static int gxchat_bot_sessions_count = 2131689749;

        public static int gxchat_bot_start = 2131689750;

        public static int gxchat_bot_start_failed = 2131689751;

        public static int gxchat_bot_start_loading = 2131689752;

        public static int gxchat_bot_status_active = 2131689753;

        public static int gxchat_bot_status_answer = 2131689754;

        public static int gxchat_bot_status_off = 2131689755;

        public static int gxchat_bot_status_saved = 2131689756;

        public static int gxchat_bot_status_saving = 2131689757;

        public static int gxchat_bot_status_suggested = 2131689758;

        public static int gxchat_bot_unread_count = 2131689759;

        public static int gxchat_bots_back_to_list = 2131689760;

        public static int gxchat_bots_empty = 2131689761;

        public static int gxchat_bots_loading = 2131689762;

        public static int gxchat_bots_not_loaded = 2131689763;

        public static int gxchat_bots_retry = 2131689764;

        public static int gxchat_bots_search_empty = 2131689765;

        public static int gxchat_bots_search_hint = 2131689766;

        public static int gxchat_bots_sessions_empty = 2131689767;

        public static int gxchat_bots_sessions_loading = 2131689768;

        public static int gxchat_bots_sessions_search_empty = 2131689769;

        public static int gxchat_bots_sessions_search_hint = 2131689770;

        public static int gxchat_bots_sessions_subtitle = 2131689771;

        public static int gxchat_bots_sessions_subtitle_with_code = 2131689772;

        public static int gxchat_bots_subtitle = 2131689773;

        public static int gxchat_bots_subtitle_count = 2131689774;

        public static int gxchat_bots_title = 2131689775;

        public static int gxchat_button_unavailable = 2131689776;

        public static int gxchat_callback_notice = 2131689777;

        public static int gxchat_cd_agent_draft = 2131689778;

        public static int gxchat_cd_agent_draft_with_text = 2131689779;

        public static int gxchat_cd_agent_stream = 2131689780;

        public static int gxchat_cd_agent_streaming = 2131689781;

        public static int gxchat_cd_ai_suggestion = 2131689782;

        public static int gxchat_cd_ai_suggestion_stream = 2131689783;

        public static int gxchat_cd_attach = 2131689784;

        public static int gxchat_cd_back = 2131689785;

        public static int gxchat_cd_bot_commands_menu = 2131689786;

        public static int gxchat_cd_close = 2131689787;

        public static int gxchat_cd_create_group = 2131689788;

        public static int gxchat_cd_emoji = 2131689789;

        public static int gxchat_cd_filter_all = 2131689790;

        public static int gxchat_cd_filter_bots = 2131689791;

        public static int gxchat_cd_filter_external = 2131689792;

        public static int gxchat_cd_filter_groups = 2131689793;

        public static int gxchat_cd_filter_selected_suffix = 2131689794;

        public static int gxchat_cd_filter_unread = 2131689795;

        public static int gxchat_cd_info = 2131689796;

        public static int gxchat_cd_keyboard = 2131689797;

        public static int gxchat_cd_message_actions = 2131689798;

        public static int gxchat_cd_more = 2131689799;

        public static int gxchat_cd_refresh = 2131689800;

        public static int gxchat_cd_scroll_bottom = 2131689801;

        public static int gxchat_cd_scroll_bottom_with_count = 2131689802;

        public static int gxchat_cd_search = 2131689803;

        public static int gxchat_cd_search_close = 2131689804;

        public static int gxchat_cd_search_next = 2131689805;

        public static int gxchat_cd_search_prev = 2131689806;

        public static int gxchat_cd_search_results_toggle = 2131689807;

        public static int gxchat_cd_send = 2131689808;

        public static int gxchat_cd_send_as = 2131689809;

        public static int gxchat_channel_all = 2131689810;

        public static int gxchat_chat_tag_count = 2131689811;

        public static int gxchat_chat_tags_all = 2131689812;

        public static int gxchat_clear_history_confirm_message = 2131689813;

        public static int gxchat_clear_history_confirm_title = 2131689814;

        public static int gxchat_clear_history_done = 2131689815;

        public static int gxchat_comments_empty = 2131689816;

        public static int gxchat_comments_empty_state = 2131689817;

        public static int gxchat_comments_input_hint = 2131689818;

        public static int gxchat_comments_loading = 2131689819;

        public static int gxchat_comments_root_missing = 2131689820;

        public static int gxchat_comments_send = 2131689821;

        public static int gxchat_comments_sending = 2131689822;

        public static int gxchat_comments_title = 2131689823;

        public static int gxchat_confirm_cancel = 2131689824;

        public static int gxchat_copied = 2131689825;

        public static int gxchat_copied_button = 2131689826;

        public static int gxchat_create_group_action = 2131689827;

        public static int gxchat_create_group_done = 2131689828;

        public static int gxchat_create_group_empty = 2131689829;

        public static int gxchat_create_group_hint = 2131689830;

        public static int gxchat_create_group_subtitle = 2131689831;

        public static int gxchat_create_group_title = 2131689832;

        public static int gxchat_delete_bot_messages_confirm_message = 2131689833;

        public static int gxchat_delete_bot_messages_confirm_title = 2131689834;

        public static int gxchat_delete_bot_messages_done = 2131689835;

        public static int gxchat_delete_bot_messages_empty = 2131689836;

        public static int gxchat_delete_group_confirm_message = 2131689837;

        public static int gxchat_delete_group_confirm_title = 2131689838;

        public static int gxchat_delete_group_done = 2131689839;

        public static int gxchat_delete_message = 2131689840;

        public static int gxchat_delete_selected_message = 2131689841;

        public static int gxchat_delete_title = 2131689842;

        public static int gxchat_deleting = 2131689843;

        public static int gxchat_direct_lan_attachment_android_unavailable = 2131689844;

        public static int gxchat_draft_attachments_short = 2131689845;

        public static int gxchat_draft_keyboard_short = 2131689846;

        public static int gxchat_draft_prefix = 2131689847;

        public static int gxchat_edited_short = 2131689848;

        public static int gxchat_editing_title = 2131689849;

        public static int gxchat_emoji_inserted = 2131689850;

        public static int gxchat_empty = 2131689851;

        public static int gxchat_error_generic = 2131689852;

        public static int gxchat_failed_short = 2131689853;

        public static int gxchat_file_no_link = 2131689854;

        public static int gxchat_files_label = 2131689855;

        public static int gxchat_filter_all = 2131689856;

        public static int gxchat_filter_bots = 2131689857;

        public static int gxchat_filter_bots_count = 2131689858;

        public static int gxchat_filter_dialogs = 2131689859;

        public static int gxchat_filter_empty = 2131689860;

        public static int gxchat_filter_external = 2131689861;

        public static int gxchat_filter_groups = 2131689862;

        public static int gxchat_filter_unread = 2131689863;

        public static int gxchat_filter_unread_count = 2131689864;

        public static int gxchat_forward_done = 2131689865;

        public static int gxchat_forward_empty = 2131689866;

        public static int gxchat_forward_loading = 2131689867;

        public static int gxchat_gallery_label = 2131689868;

        public static int gxchat_header_actions_title = 2131689869;

        public static int gxchat_image_label = 2131689870;

        public static int gxchat_inline_empty = 2131689871;

        public static int gxchat_inline_empty_query = 2131689872;

        public static int gxchat_inline_failed = 2131689873;

        public static int gxchat_inline_loading = 2131689874;

        public static int gxchat_inline_query_not_ready = 2131689875;

        public static int gxchat_inline_title = 2131689876;

        public static int gxchat_keyboard_add_button = 2131689877;

        public static int gxchat_keyboard_add_callback = 2131689878;

        public static int gxchat_keyboard_add_callback_new_row = 2131689879;

        public static int gxchat_keyboard_add_copy = 2131689880;

        public static int gxchat_keyboard_add_copy_new_row = 2131689881;

        public static int gxchat_keyboard_add_message = 2131689882;

        public static int gxchat_keyboard_add_message_new_row = 2131689883;

        public static int gxchat_keyboard_add_row = 2131689884;

        public static int gxchat_keyboard_add_url = 2131689885;

        public static int gxchat_keyboard_add_url_new_row = 2131689886;

        public static int gxchat_keyboard_button = 2131689887;

        public static int gxchat_keyboard_callback_description = 2131689888;

        public static int gxchat_keyboard_callback_hint = 2131689889;

        public static int gxchat_keyboard_clear = 2131689890;

        public static int gxchat_keyboard_copy_description = 2131689891;

        public static int gxchat_keyboard_copy_hint = 2131689892;

        public static int gxchat_keyboard_current_empty = 2131689893;

        public static int gxchat_keyboard_draft_title = 2131689894;

        public static int gxchat_keyboard_edit = 2131689895;

        public static int gxchat_keyboard_editor_note = 2131689896;

        public static int gxchat_keyboard_editor_title = 2131689897;

        public static int gxchat_keyboard_fill_fields = 2131689898;

        public static int gxchat_keyboard_label_hint = 2131689899;

        public static int gxchat_keyboard_message_description = 2131689900;

        public static int gxchat_keyboard_message_hint = 2131689901;

        public static int gxchat_keyboard_only_blocked = 2131689902;

        public static int gxchat_keyboard_pick_type = 2131689903;

        public static int gxchat_keyboard_pick_type_new_row = 2131689904;

        public static int gxchat_keyboard_remove_last = 2131689905;

        public static int gxchat_keyboard_url_description = 2131689906;

        public static int gxchat_keyboard_url_hint = 2131689907;

        public static int gxchat_lan_attachment_android_unavailable = 2131689908;

        public static int gxchat_leave_group_confirm_message = 2131689909;

        public static int gxchat_leave_group_confirm_title = 2131689910;

        public static int gxchat_leave_group_done = 2131689911;

        public static int gxchat_leave_owner_denied = 2131689912;

        public static int gxchat_list_error_title = 2131689913;

        public static int gxchat_list_section_recent = 2131689914;

        public static int gxchat_list_section_search_results = 2131689915;

        public static int gxchat_list_selection_actions_subtitle = 2131689916;

        public static int gxchat_list_selection_apply = 2131689917;

        public static int gxchat_list_selection_color_subtitle = 2131689918;

        public static int gxchat_list_selection_count = 2131689919;

        public static int gxchat_list_selection_count_short = 2131689920;

        public static int gxchat_list_selection_forward_count = 2131689921;

        public static int gxchat_list_selection_forward_preview_ids = 2131689922;

        public static int gxchat_list_selection_hint = 2131689923;

        public static int gxchat_list_selection_more_cd = 2131689924;

        public static int gxchat_list_selection_open = 2131689925;

        public static int gxchat_list_selection_pick_target = 2131689926;

        public static int gxchat_list_selection_schedule = 2131689927;

        public static int gxchat_list_selection_scheduled_stub = 2131689928;

        public static int gxchat_load_more_chats = 2131689929;

        public static int gxchat_load_older = 2131689930;

        public static int gxchat_loading = 2131689931;

        public static int gxchat_loading_more_chats = 2131689932;

        public static int gxchat_loading_older = 2131689933;

        public static int gxchat_menu_create_group = 2131689934;

        public static int gxchat_menu_info = 2131689935;

        public static int gxchat_menu_refresh = 2131689936;

        public static int gxchat_message_action_unavailable = 2131689937;

        public static int gxchat_message_hint = 2131689938;

        public static int gxchat_message_pin_done = 2131689939;

        public static int gxchat_message_pin_saving = 2131689940;

        public static int gxchat_message_unpin_done = 2131689941;

        public static int gxchat_message_unpin_saving = 2131689942;

        public static int gxchat_messages_empty = 2131689943;

        public static int gxchat_messages_loading = 2131689944;

        public static int gxchat_module_name = 2131689945;

        public static int gxchat_no = 2131689946;

        public static int gxchat_no_messages = 2131689947;

        public static int gxchat_no_older_messages = 2131689948;

        public static int gxchat_notifications_muted = 2131689949;

        public static int gxchat_notifications_unmuted = 2131689950;

        public static int gxchat_open_attachment = 2131689951;

        public static int gxchat_open_attachment_short = 2131689952;

        public static int gxchat_pending = 2131689953;

        public static int gxchat_pinned_count = 2131689954;

        public static int gxchat_pinned_file_fallback = 2131689955;

        public static int gxchat_pinned_open_cd = 2131689956;

        public static int gxchat_pinned_popover_title = 2131689957;

        public static int gxchat_pinned_short = 2131689958;

        public static int gxchat_pinned_show_all_cd = 2131689959;

        public static int gxchat_pinned_title = 2131689960;

        public static int gxchat_pinned_unpin_all = 2131689961;

        public static int gxchat_pinned_unpin_all_done = 2131689962;

        public static int gxchat_pinned_unpin_all_saving = 2131689963;

        public static int gxchat_pinned_unpin_current_cd = 2131689964;

        public static int gxchat_push_contract_title = 2131689965;

        public static int gxchat_render_window_notice = 2131689966;

        public static int gxchat_render_window_notice_tappable = 2131689967;

        public static int gxchat_reply_keyboard_collapse = 2131689968;

        public static int gxchat_reply_keyboard_collapsed = 2131689969;

        public static int gxchat_reply_keyboard_expand = 2131689970;

        public static int gxchat_reply_keyboard_title = 2131689971;

        public static int gxchat_reply_me = 2131689972;

        public static int gxchat_reply_open_original = 2131689973;

        public static int gxchat_reply_source_loading = 2131689974;

        public static int gxchat_reply_source_not_found = 2131689975;

        public static int gxchat_reply_source_unavailable = 2131689976;

        public static int gxchat_reply_title = 2131689977;

        public static int gxchat_reply_to_message = 2131689978;

        public static int gxchat_rich_action_confirm_message = 2131689979;

        public static int gxchat_rich_action_confirm_title = 2131689980;

        public static int gxchat_saving = 2131689981;

        public static int gxchat_scheduled_cancel = 2131689982;

        public static int gxchat_scheduled_cancel_done = 2131689983;

        public static int gxchat_scheduled_dialog_title = 2131689984;

        public static int gxchat_scheduled_empty = 2131689985;

        public static int gxchat_scheduled_files_count = 2131689986;

        public static int gxchat_scheduled_open_cd = 2131689987;

        public static int gxchat_scheduled_pending_hint = 2131689988;

        public static int gxchat_scheduled_processing = 2131689989;

        public static int gxchat_scheduled_reply_to = 2131689990;

        public static int gxchat_scheduled_retry_done = 2131689991;

        public static int gxchat_scheduled_retry_now = 2131689992;

        public static int gxchat_scheduled_send_done = 2131689993;

        public static int gxchat_scheduled_send_now = 2131689994;

        public static int gxchat_scheduled_subtitle_failed = 2131689995;

        public static int gxchat_scheduled_subtitle_many = 2131689996;

        public static int gxchat_scheduled_subtitle_many_failed = 2131689997;

        public static int gxchat_scheduled_subtitle_one = 2131689998;

        public static int gxchat_scheduled_title_failed = 2131689999;

        public static int gxchat_scheduled_title_many = 2131690000;

        public static int gxchat_scheduled_title_one = 2131690001;

        public static int gxchat_search_filter_all = 2131690002;

        public static int gxchat_search_filter_files = 2131690003;

        public static int gxchat_search_filter_images = 2131690004;

        public static int gxchat_search_filter_links = 2131690005;

        public static int gxchat_search_hint = 2131690006;

        public static int gxchat_search_in_chat_empty = 2131690007;

        public static int gxchat_search_in_chat_failed = 2131690008;

        public static int gxchat_search_in_chat_hint = 2131690009;

        public static int gxchat_search_in_chat_loading = 2131690010;

        public static int gxchat_search_in_chat_min_length = 2131690011;

        public static int gxchat_search_in_chat_more = 2131690012;

        public static int gxchat_search_in_chat_more_short = 2131690013;

        public static int gxchat_search_in_chat_no_results = 2131690014;

        public static int gxchat_search_in_chat_scope_all = 2131690015;

        public static int gxchat_search_in_chat_status = 2131690016;

        public static int gxchat_search_loading_more = 2131690017;

        public static int gxchat_search_local_fallback = 2131690018;

        public static int gxchat_search_result_local = 2131690019;

        public static int gxchat_search_retry = 2131690020;

        public static int gxchat_search_show_more = 2131690021;

        public static int gxchat_selection_copy = 2131690022;

        public static int gxchat_selection_count = 2131690023;

        public static int gxchat_selection_delete = 2131690024;

        public static int gxchat_selection_forward = 2131690025;

        public static int gxchat_selection_hint = 2131690026;

        public static int gxchat_selection_marker_deselect = 2131690027;

        public static int gxchat_selection_marker_select = 2131690028;

        public static int gxchat_selection_preview_files = 2131690029;

        public static int gxchat_send_as_bot_fallback = 2131690030;

        public static int gxchat_send_as_label = 2131690031;

        public static int gxchat_send_as_notice_bot = 2131690032;

        public static int gxchat_send_as_notice_signature = 2131690033;

        public static int gxchat_send_as_operator = 2131690034;

        public static int gxchat_send_as_signature = 2131690035;

        public static int gxchat_send_as_signature_on = 2131690036;

        public static int gxchat_send_empty = 2131690037;

        public static int gxchat_send_failed = 2131690038;

        public static int gxchat_sending = 2131690039;

        public static int gxchat_session_error_title = 2131690040;

        public static int gxchat_session_id_copied = 2131690041;

        public static int gxchat_session_open_failed = 2131690042;

        public static int gxchat_session_opening = 2131690043;

        public static int gxchat_session_title_fallback = 2131690044;

        public static int gxchat_side_action_add_member = 2131690045;

        public static int gxchat_side_action_ban = 2131690046;

        public static int gxchat_side_action_busy = 2131690047;

        public static int gxchat_side_action_change = 2131690048;

        public static int gxchat_side_action_change_role = 2131690049;

        public static int gxchat_side_action_disable = 2131690050;

        public static int gxchat_side_action_disable_comments = 2131690051;

        public static int gxchat_side_action_done = 2131690052;

        public static int gxchat_side_action_enable = 2131690053;

        public static int gxchat_side_action_enable_comments = 2131690054;

        public static int gxchat_side_action_get_invite = 2131690055;

        public static int gxchat_side_action_hide_members = 2131690056;

        public static int gxchat_side_action_mute = 2131690057;

        public static int gxchat_side_action_remove_member = 2131690058;

        public static int gxchat_side_action_remove_short = 2131690059;

        public static int gxchat_side_action_rename = 2131690060;

        public static int gxchat_side_action_revoke = 2131690061;

        public static int gxchat_side_action_save = 2131690062;

        public static int gxchat_side_action_search = 2131690063;

        public static int gxchat_side_action_set = 2131690064;

        public static int gxchat_side_action_show_members = 2131690065;

        public static int gxchat_side_action_transfer_owner = 2131690066;

        public static int gxchat_side_action_transfer_short = 2131690067;

        public static int gxchat_side_action_unban = 2131690068;

        public static int gxchat_side_action_unmute = 2131690069;

        public static int gxchat_side_add_member_empty = 2131690070;

        public static int gxchat_side_add_member_search_hint = 2131690071;

        public static int gxchat_side_add_member_subtitle = 2131690072;

        public static int gxchat_side_add_member_title = 2131690073;

        public static int gxchat_side_attachments_count = 2131690074;

        public static int gxchat_side_attachments_empty = 2131690075;

        public static int gxchat_side_attachments_files_count = 2131690076;

        public static int gxchat_side_attachments_loading = 2131690077;

        public static int gxchat_side_attachments_media_count = 2131690078;

        public static int gxchat_side_bot_mode_answer = 2131690079;

        public static int gxchat_side_bot_mode_hint = 2131690080;

        public static int gxchat_side_bot_mode_off = 2131690081;

        public static int gxchat_side_bot_mode_suggested = 2131690082;

        public static int gxchat_side_bot_runtime_allowed = 2131690083;

        public static int gxchat_side_bot_runtime_readonly = 2131690084;

        public static int gxchat_side_close = 2131690085;

        public static int gxchat_side_comments_off_note = 2131690086;

        public static int gxchat_side_comments_on_note = 2131690087;

        public static int gxchat_side_comments_title = 2131690088;

        public static int gxchat_side_confirm_ban_message = 2131690089;

        public static int gxchat_side_confirm_ban_title = 2131690090;

        public static int gxchat_side_confirm_remove_member_message = 2131690091;

        public static int gxchat_side_confirm_remove_member_title = 2131690092;

        public static int gxchat_side_confirm_revoke_invite_message = 2131690093;

        public static int gxchat_side_confirm_revoke_invite_title = 2131690094;

        public static int gxchat_side_confirm_transfer_owner_message = 2131690095;

        public static int gxchat_side_confirm_transfer_owner_title = 2131690096;

        public static int gxchat_side_external_members_count = 2131690097;

        public static int gxchat_side_field_about = 2131690098;

        public static int gxchat_side_field_bot = 2131690099;

        public static int gxchat_side_field_bot_mode = 2131690100;

        public static int gxchat_side_field_bot_service = 2131690101;

        public static int gxchat_side_field_bot_status = 2131690102;

        public static int gxchat_side_field_comments = 2131690103;

        public static int gxchat_side_field_external_members = 2131690104;

        public static int gxchat_side_field_invite_link = 2131690105;

        public static int gxchat_side_field_members = 2131690106;

        public static int gxchat_side_field_members_visibility = 2131690107;

        public static int gxchat_side_field_privacy = 2131690108;

        public static int gxchat_side_field_provider = 2131690109;

        public static int gxchat_side_field_public_name = 2131690110;

        public static int gxchat_side_field_public_url = 2131690111;

        public static int gxchat_side_field_role = 2131690112;

        public static int gxchat_side_field_type = 2131690113;

        public static int gxchat_side_group = 2131690114;

        public static int gxchat_side_invite_copied = 2131690115;

        public static int gxchat_side_invite_empty = 2131690116;

        public static int gxchat_side_invite_revoke_subtitle = 2131690117;

        public static int gxchat_side_invite_revoke_title = 2131690118;

        public static int gxchat_side_invite_subtitle = 2131690119;

        public static int gxchat_side_invite_title = 2131690120;

        public static int gxchat_side_manage_chat_allowed = 2131690121;

        public static int gxchat_side_manage_chat_readonly = 2131690122;

        public static int gxchat_side_manage_members_allowed = 2131690123;

        public static int gxchat_side_manage_members_readonly = 2131690124;

        public static int gxchat_side_manage_roles_allowed = 2131690125;

        public static int gxchat_side_manage_roles_readonly = 2131690126;

        public static int gxchat_side_members_hidden = 2131690127;

        public static int gxchat_side_members_visibility_title = 2131690128;

        public static int gxchat_side_members_visible = 2131690129;

        public static int gxchat_side_participant_banned_until = 2131690130;

        public static int gxchat_side_participant_muted_until = 2131690131;

        public static int gxchat_side_participant_unknown = 2131690132;

        public static int gxchat_side_participants_count = 2131690133;

        public static int gxchat_side_participants_empty = 2131690134;

        public static int gxchat_side_participants_hidden_note = 2131690135;

        public static int gxchat_side_participants_stage_note = 2131690136;

        public static int gxchat_side_participants_summary = 2131690137;

        public static int gxchat_side_private_chat = 2131690138;

        public static int gxchat_side_public_join_off = 2131690139;

        public static int gxchat_side_public_join_on = 2131690140;

        public static int gxchat_side_public_join_title = 2131690141;

        public static int gxchat_side_public_name_dialog_subtitle = 2131690142;

        public static int gxchat_side_public_name_dialog_title = 2131690143;

        public static int gxchat_side_public_name_empty = 2131690144;

        public static int gxchat_side_public_name_hint = 2131690145;

        public static int gxchat_side_public_name_required = 2131690146;

        public static int gxchat_side_rename_dialog_title = 2131690147;

        public static int gxchat_side_rename_empty = 2131690148;

        public static int gxchat_side_rename_hint = 2131690149;

        public static int gxchat_side_rename_subtitle = 2131690150;

        public static int gxchat_side_rename_title = 2131690151;

        public static int gxchat_side_role_admin = 2131690152;

        public static int gxchat_side_role_bot = 2131690153;

        public static int gxchat_side_role_customer = 2131690154;

        public static int gxchat_side_role_member = 2131690155;

        public static int gxchat_side_role_operator = 2131690156;

        public static int gxchat_side_role_owner = 2131690157;

        public static int gxchat_side_role_restricted = 2131690158;

        public static int gxchat_side_section_access = 2131690159;

        public static int gxchat_side_section_bot = 2131690160;

        public static int gxchat_side_section_chat = 2131690161;

        public static int gxchat_side_section_group = 2131690162;

        public static int gxchat_side_section_group_settings = 2131690163;

        public static int gxchat_side_section_participants = 2131690164;

        public static int gxchat_side_section_settings = 2131690165;

        public static int gxchat_side_section_tags = 2131690166;

        public static int gxchat_side_settings_bot_missing = 2131690167;

        public static int gxchat_side_settings_stage_note = 2131690168;

        public static int gxchat_side_settings_unavailable = 2131690169;

        public static int gxchat_side_status_attachments = 2131690170;

        public static int gxchat_side_status_banned = 2131690171;

        public static int gxchat_side_status_inactive = 2131690172;

        public static int gxchat_side_status_muted = 2131690173;

        public static int gxchat_side_status_online = 2131690174;

        public static int gxchat_side_status_reply = 2131690175;

        public static int gxchat_side_status_write = 2131690176;

        public static int gxchat_side_tab_attachments = 2131690177;

        public static int gxchat_side_tab_group = 2131690178;

        public static int gxchat_side_tab_info = 2131690179;

        public static int gxchat_side_tab_participants = 2131690180;

        public static int gxchat_side_tab_settings = 2131690181;

        public static int gxchat_side_tags_empty = 2131690182;

        public static int gxchat_smoke_dialog_title = 2131690183;

        public static int gxchat_smoke_done = 2131690184;

        public static int gxchat_smoke_running = 2131690185;

        public static int gxchat_split_placeholder_body = 2131690186;

        public static int gxchat_split_placeholder_title = 2131690187;

        public static int gxchat_state_retry = 2131690188;

        public static int gxchat_status_ready = 2131690189;

        public static int gxchat_structured_attachment_unhandled = 2131690190;

        public static int gxchat_structured_contact_email_hint = 2131690191;

        public static int gxchat_structured_contact_email_invalid = 2131690192;

        public static int gxchat_structured_contact_empty = 2131690193;

        public static int gxchat_structured_contact_name_hint = 2131690194;

        public static int gxchat_structured_contact_phone_hint = 2131690195;

        public static int gxchat_structured_contact_subtitle = 2131690196;

        public static int gxchat_structured_contact_title = 2131690197;

        public static int gxchat_structured_location_current = 2131690198;

        public static int gxchat_structured_location_latitude_hint = 2131690199;

        public static int gxchat_structured_location_latitude_invalid = 2131690200;

        public static int gxchat_structured_location_locating = 2131690201;

        public static int gxchat_structured_location_longitude_hint = 2131690202;

        public static int gxchat_structured_location_longitude_invalid = 2131690203;

        public static int gxchat_structured_location_permission_denied = 2131690204;

        public static int gxchat_structured_location_subtitle = 2131690205;

        public static int gxchat_structured_location_title = 2131690206;

        public static int gxchat_structured_location_title_hint = 2131690207;

        public static int gxchat_structured_location_unavailable = 2131690208;

        public static int gxchat_structured_preview_accuracy = 2131690209;

        public static int gxchat_structured_preview_contact_subtitle = 2131690210;

        public static int gxchat_structured_preview_contact_title = 2131690211;

        public static int gxchat_structured_preview_coordinates = 2131690212;

        public static int gxchat_structured_preview_edit = 2131690213;

        public static int gxchat_structured_preview_email = 2131690214;

        public static int gxchat_structured_preview_location_subtitle = 2131690215;

        public static int gxchat_structured_preview_location_title = 2131690216;

        public static int gxchat_structured_preview_name_only = 2131690217;

        public static int gxchat_structured_preview_phone = 2131690218;

        public static int gxchat_structured_send = 2131690219;

        public static int gxchat_subtitle = 2131690220;

        public static int gxchat_title = 2131690221;

        public static int gxchat_today = 2131690222;

        public static int gxchat_typing_generic = 2131690223;

        public static int gxchat_typing_named = 2131690224;

        public static int gxchat_unread_divider = 2131690225;

        public static int gxchat_upload_cancel = 2131690226;

        public static int gxchat_upload_canceling = 2131690227;

        public static int gxchat_upload_cancelled = 2131690228;

        public static int gxchat_upload_failed_short = 2131690229;

        public static int gxchat_upload_remove = 2131690230;

        public static int gxchat_upload_retry = 2131690231;

        public static int gxchat_uploading = 2131690232;

        public static int gxchat_uploading_files_progress = 2131690233;

        public static int gxchat_uploading_percent = 2131690234;

        public static int gxchat_write_disabled = 2131690235;

        public static int gxchat_yes = 2131690236;

        public static int gxchat_yesterday = 2131690237;

        public static int gxform_add_row = 2131690239;

        public static int gxform_cancel = 2131690240;

        public static int gxform_empty_options = 2131690241;

        public static int gxform_remove_row = 2131690242;

        public static int gxform_required = 2131690243;

        public static int gxform_submit = 2131690244;

        public static int gxform_title_default = 2131690245;

        public static int gxobject_module_name = 2131690246;
    }

    public static final class color {
        private color() {
        }

        public static int gxchat_active_ring = 2131034247;

        public static int gxchat_agent_draft_actor = 2131034248;

        public static int gxchat_agent_draft_avatar_end = 2131034249;

        public static int gxchat_agent_draft_avatar_start = 2131034250;

        public static int gxchat_agent_draft_border = 2131034251;

        public static int gxchat_agent_draft_bubble_bg = 2131034252;

        public static int gxchat_agent_draft_footer = 2131034253;

        public static int gxchat_agent_draft_placeholder = 2131034254;

        public static int gxchat_agent_draft_text = 2131034255;

        public static int gxchat_ai_suggestion_bg = 2131034256;

        public static int gxchat_ai_suggestion_border = 2131034257;

        public static int gxchat_avatar_bg = 2131034258;

        public static int gxchat_avatar_group_bg = 2131034259;

        public static int gxchat_background = 2131034260;

        public static int gxchat_brand_primary = 2131034261;

        public static int gxchat_brand_primary_dark = 2131034262;

        public static int gxchat_brand_primary_soft = 2131034263;

        public static int gxchat_button_bg = 2131034264;

        public static int gxchat_button_bg_hover = 2131034265;

        public static int gxchat_chat_list_hover = 2131034266;

        public static int gxchat_composer_icon_active_bg = 2131034267;

        public static int gxchat_composer_preview_bg = 2131034268;

        public static int gxchat_composer_send_active = 2131034269;

        public static int gxchat_composer_send_active_icon = 2131034270;

        public static int gxchat_date_background = 2131034271;

        public static int gxchat_disabled_button = 2131034272;

        public static int gxchat_doc_card_border = 2131034273;

        public static int gxchat_doc_placeholder_end = 2131034274;

        public static int gxchat_doc_placeholder_start = 2131034275;

        public static int gxchat_doc_thumb_border = 2131034276;

        public static int gxchat_doc_thumb_end = 2131034277;

        public static int gxchat_doc_thumb_start = 2131034278;

        public static int gxchat_entity_card_bg = 2131034279;

        public static int gxchat_entity_card_border = 2131034280;

        public static int gxchat_entity_icon_bg = 2131034281;

        public static int gxchat_entity_meta_text = 2131034282;

        public static int gxchat_error_background = 2131034283;

        public static int gxchat_error_border = 2131034284;

        public static int gxchat_error_text = 2131034285;

        public static int gxchat_file_bg = 2131034286;

        public static int gxchat_file_card_bg = 2131034287;

        public static int gxchat_file_card_border = 2131034288;

        public static int gxchat_file_preview_bg = 2131034289;

        public static int gxchat_file_progress = 2131034290;

        public static int gxchat_file_progress_track = 2131034291;

        public static int gxchat_file_status_chip_bg = 2131034292;

        public static int gxchat_file_status_chip_error = 2131034293;

        public static int gxchat_forwarded_bg = 2131034294;

        public static int gxchat_forwarded_text = 2131034295;

        public static int gxchat_header_border = 2131034296;

        public static int gxchat_header_status = 2131034297;

        public static int gxchat_icon = 2131034298;

        public static int gxchat_list_divider = 2131034299;

        public static int gxchat_list_row_active = 2131034300;

        public static int gxchat_list_row_selected = 2131034301;

        public static int gxchat_markdown_code_bg = 2131034302;

        public static int gxchat_markdown_code_text = 2131034303;

        public static int gxchat_message_in = 2131034304;

        public static int gxchat_message_in_text = 2131034305;

        public static int gxchat_message_own = 2131034306;

        public static int gxchat_message_own_text = 2131034307;

        public static int gxchat_modal_scrim = 2131034308;

        public static int gxchat_muted = 2131034309;

        public static int gxchat_pinned_preview = 2131034310;

        public static int gxchat_reply_bg = 2131034311;

        public static int gxchat_search_asset_active_border = 2131034312;

        public static int gxchat_search_asset_bg = 2131034313;

        public static int gxchat_search_asset_border = 2131034314;

        public static int gxchat_search_field = 2131034315;

        public static int gxchat_search_focus_border = 2131034316;

        public static int gxchat_search_match = 2131034317;

        public static int gxchat_search_match_active = 2131034318;

        public static int gxchat_shell_background = 2131034319;

        public static int gxchat_sidebar_bg = 2131034320;

        public static int gxchat_sidebar_border = 2131034321;

        public static int gxchat_sidebar_row_border = 2131034322;

        public static int gxchat_sidebar_tab_active = 2131034323;

        public static int gxchat_signature_bg = 2131034324;

        public static int gxchat_signature_text = 2131034325;

        public static int gxchat_skeleton_fill = 2131034326;

        public static int gxchat_skeleton_fill_light = 2131034327;

        public static int gxchat_state_card_bg = 2131034328;

        public static int gxchat_status_error_bg = 2131034329;

        public static int gxchat_status_info = 2131034330;

        public static int gxchat_status_info_bg = 2131034331;

        public static int gxchat_success_background = 2131034332;

        public static int gxchat_success_text = 2131034333;

        public static int gxchat_surface = 2131034334;

        public static int gxchat_text_primary = 2131034335;

        public static int gxchat_text_secondary = 2131034336;

        public static int gxchat_text_tertiary = 2131034337;

        public static int gxchat_theme_accent = 2131034338;

        public static int gxchat_theme_accent_soft = 2131034339;

        public static int gxchat_theme_avatar_bg = 2131034340;

        public static int gxchat_theme_background = 2131034341;

        public static int gxchat_theme_card_border = 2131034342;

        public static int gxchat_theme_control = 2131034343;

        public static int gxchat_theme_control_border = 2131034344;

        public static int gxchat_theme_control_selected = 2131034345;

        public static int gxchat_theme_divider = 2131034346;

        public static int gxchat_theme_handle = 2131034347;

        public static int gxchat_theme_icon_muted = 2131034348;

        public static int gxchat_theme_incoming_bubble = 2131034349;

        public static int gxchat_theme_link = 2131034350;

        public static int gxchat_theme_on_accent = 2131034351;

        public static int gxchat_theme_on_dark_chip = 2131034352;

        public static int gxchat_theme_on_light_chip = 2131034353;

        public static int gxchat_theme_outgoing_bubble = 2131034354;

        public static int gxchat_theme_ripple = 2131034355;

        public static int gxchat_theme_ripple_inverse = 2131034356;

        public static int gxchat_theme_ripple_strong = 2131034357;

        public static int gxchat_theme_scrim_soft = 2131034358;

        public static int gxchat_theme_surface = 2131034359;

        public static int gxchat_theme_text_muted = 2131034360;

        public static int gxchat_unread_bg = 2131034361;

        public static int gxchat_warning_background = 2131034362;

        public static int gxchat_warning_dot = 2131034363;

        public static int gxchat_warning_text = 2131034364;

        public static int gxform_background = 2131034381;

        public static int gxform_border = 2131034382;

        public static int gxform_brand_primary = 2131034383;

        public static int gxform_brand_primary_soft = 2131034384;

        public static int gxform_error = 2131034385;

        public static int gxform_error_soft = 2131034386;

        public static int gxform_success = 2131034387;

        public static int gxform_surface = 2131034388;

        public static int gxform_surface_muted = 2131034389;

        public static int gxform_text_muted = 2131034390;

        public static int gxform_text_primary = 2131034391;

        public static int gxform_text_secondary = 2131034392;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int gxchat_chat_side_padding = 2131099799;

        public static int gxchat_composer_bottom_padding = 2131099800;

        public static int gxchat_composer_island_radius = 2131099801;

        public static int gxchat_composer_side_padding = 2131099802;

        public static int gxchat_header_avatar_size = 2131099803;

        public static int gxchat_header_horizontal_padding = 2131099804;

        public static int gxchat_header_icon_button = 2131099805;

        public static int gxchat_header_icon_padding = 2131099806;

        public static int gxchat_header_min_height = 2131099807;

        public static int gxchat_header_vertical_padding = 2131099808;

        public static int gxchat_list_filter_height = 2131099809;

        public static int gxchat_list_filter_padding_horizontal = 2131099810;

        public static int gxchat_list_padding = 2131099811;

        public static int gxchat_list_search_height = 2131099812;

        public static int gxchat_list_search_radius = 2131099813;

        public static int gxchat_list_tab_height = 2131099814;

        public static int gxchat_list_tab_underline_height = 2131099815;

        public static int gxchat_list_tab_underline_width = 2131099816;

        public static int gxchat_list_topbar_action = 2131099817;

        public static int gxchat_list_topbar_expanded_height = 2131099818;

        public static int gxchat_list_topbar_height = 2131099819;

        public static int gxform_field_radius = 2131099821;

        public static int gxform_radius = 2131099822;

        public static int gxform_screen_padding = 2131099823;
    }
}
