/*
 * Declares plain int constants, one per name, with no methods or state; other code reads them as
 * fixed identifiers. Each of the 28 constants has the same name and value as an entry in ViewIds,
 * so the two classes must be edited together to keep every pair equal.
 */
package app.notification;

/**
 * Being static final ints set from literals, these are compile-time constants copied into each
 * class that reads them, so a changed value only takes effect after those classes are recompiled.
 */
public final class NotificationIds {
    public static final int action_container = 2131165206;
    public static final int action_divider = 2131165208;
    public static final int action_image = 2131165210;
    public static final int action_text = 2131165216;
    public static final int actions = 2131165217;
    public static final int async = 2131165230;
    public static final int blocking = 2131165232;
    public static final int chronometer = 2131165256;
    public static final int forever = 2131165357;
    public static final int icon = 2131165397;
    public static final int icon_group = 2131165398;
    public static final int info = 2131165413;
    public static final int italic = 2131165414;
    public static final int line1 = 2131165424;
    public static final int line3 = 2131165425;
    public static final int normal = 2131165526;
    public static final int notification_background = 2131165527;
    public static final int notification_main_column = 2131165528;
    public static final int notification_main_column_container = 2131165529;
    public static final int right_icon = 2131165592;
    public static final int right_side = 2131165593;
    public static final int tag_transition_group = 2131165714;
    public static final int tag_unhandled_key_event_manager = 2131165715;
    public static final int tag_unhandled_key_listeners = 2131165716;
    public static final int text = 2131165717;
    public static final int text2 = 2131165718;
    public static final int time = 2131165734;
    public static final int title = 2131165735;
}
