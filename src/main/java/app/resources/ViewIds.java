/*
 * Gathers int constants for views, one per field, with no methods or mutable state. Values rise
 * with declaration order apart from one swapped pair, and no value repeats. Every constant in
 * NotificationIds also appears here under the same name with the same value, so those entries must
 * be changed in both classes together, while LayoutIds values lie in a higher range that never
 * overlaps this one.
 */
package app.resources;

/**
 * As static final ints initialised from literals, these are inlined at compile time into code that
 * reads them; a value edit has no effect on already-compiled callers.
 */
public final class ViewIds {
    /**
     * Names mix snake_case and camelCase, for example alertTitle beside action_bar; they are used
     * exactly as written, and renaming a field breaks every reference to it.
     */
    public static final int action_bar = 2131165199;
    public static final int action_bar_activity_content = 2131165200;
    public static final int action_bar_container = 2131165201;
    public static final int action_bar_root = 2131165202;
    public static final int action_bar_spinner = 2131165203;
    public static final int action_bar_subtitle = 2131165204;
    public static final int action_bar_title = 2131165205;
    public static final int action_context_bar = 2131165207;
    /**
     * Declared after action_context_bar yet numerically one lower (ending 206 against 207), so
     * field order is not value order and any lookup over these ids should search by value rather
     * than rely on position.
     */
    public static final int action_container = 2131165206;
    public static final int action_divider = 2131165208;
    public static final int action_image = 2131165210;
    public static final int action_menu_divider = 2131165211;
    public static final int action_menu_presenter = 2131165212;
    public static final int action_mode_bar = 2131165213;
    public static final int action_mode_bar_stub = 2131165214;
    public static final int action_mode_close_button = 2131165215;
    public static final int action_text = 2131165216;
    public static final int actions = 2131165217;
    public static final int activity_chooser_view_content = 2131165218;
    public static final int add = 2131165219;
    public static final int alertTitle = 2131165220;
    /**
     * async, blocking and forever, like the notification_ entries further down, are mirrored in
     * NotificationIds with identical values.
     */
    public static final int async = 2131165230;
    public static final int blocking = 2131165232;
    public static final int bottom = 2131165233;
    public static final int buttonPanel = 2131165243;
    public static final int checkbox = 2131165251;
    public static final int chronometer = 2131165256;
    public static final int content = 2131165261;
    public static final int contentPanel = 2131165262;
    public static final int custom = 2131165295;
    public static final int customPanel = 2131165296;
    public static final int decor_content_parent = 2131165299;
    public static final int default_activity_button = 2131165300;
    public static final int edit_query = 2131165350;
    public static final int end = 2131165351;
    public static final int expand_activities_button = 2131165352;
    public static final int expanded_menu = 2131165353;
    public static final int forever = 2131165357;
    public static final int group_divider = 2131165358;
    public static final int home = 2131165395;
    public static final int icon = 2131165397;
    public static final int icon_group = 2131165398;
    public static final int image = 2131165400;
    public static final int info = 2131165413;
    public static final int italic = 2131165414;
    public static final int left = 2131165417;
    public static final int line1 = 2131165424;
    public static final int line3 = 2131165425;
    public static final int listMode = 2131165428;
    public static final int list_item = 2131165431;
    public static final int message = 2131165504;
    public static final int multiply = 2131165506;
    public static final int none = 2131165525;
    public static final int normal = 2131165526;
    /**
     * These three notification_ values must stay equal to their NotificationIds counterparts;
     * changing only one side would make the same name yield two different ids.
     */
    public static final int notification_background = 2131165527;
    public static final int notification_main_column = 2131165528;
    public static final int notification_main_column_container = 2131165529;
    public static final int parentPanel = 2131165530;
    public static final int progress_circular = 2131165572;
    public static final int progress_horizontal = 2131165573;
    public static final int radio = 2131165576;
    public static final int right = 2131165591;
    public static final int right_icon = 2131165592;
    public static final int right_side = 2131165593;
    public static final int screen = 2131165631;
    public static final int scrollIndicatorDown = 2131165632;
    public static final int scrollIndicatorUp = 2131165633;
    public static final int scrollView = 2131165634;
    public static final int search_badge = 2131165642;
    public static final int search_bar = 2131165643;
    public static final int search_button = 2131165644;
    public static final int search_close_btn = 2131165645;
    public static final int search_edit_frame = 2131165646;
    public static final int search_go_btn = 2131165647;
    public static final int search_mag_icon = 2131165648;
    public static final int search_plate = 2131165649;
    public static final int search_src_text = 2131165650;
    public static final int search_voice_btn = 2131165651;
    public static final int select_dialog_listview = 2131165660;
    public static final int shortcut = 2131165674;
    public static final int spacer = 2131165682;
    public static final int split_action_bar = 2131165683;
    public static final int src_atop = 2131165684;
    public static final int src_in = 2131165685;
    public static final int src_over = 2131165686;
    public static final int start = 2131165708;
    public static final int submenuarrow = 2131165709;
    public static final int submit_area = 2131165710;
    public static final int tabMode = 2131165711;
    /**
     * The three tag_ constants are consecutive and are also mirrored in NotificationIds with the
     * same values.
     */
    public static final int tag_transition_group = 2131165714;
    public static final int tag_unhandled_key_event_manager = 2131165715;
    public static final int tag_unhandled_key_listeners = 2131165716;
    public static final int text = 2131165717;
    public static final int text2 = 2131165718;
    public static final int textSpacerNoButtons = 2131165720;
    public static final int textSpacerNoTitle = 2131165721;
    public static final int time = 2131165734;
    public static final int title = 2131165735;
    public static final int titleDividerNoCustom = 2131165736;
    public static final int title_template = 2131165737;
    public static final int top = 2131165738;
    public static final int topPanel = 2131165739;
    public static final int uniform = 2131165753;
    public static final int up = 2131165754;
    /**
     * wrap_content holds the highest value here, still below the lowest LayoutIds constant, which
     * keeps the two ranges disjoint.
     */
    public static final int wrap_content = 2131165830;
}
