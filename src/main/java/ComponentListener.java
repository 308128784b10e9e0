/**
 * Callbacks a widget's listener receives: commands, frame ticks and changes, dismissal checks,
 * actor events and value changes.
 */
public interface ComponentListener {
    void onCommand(Widget widget);

    void onFrameChanged(Widget widget, Drawable drawable);

    boolean onFrame(Widget widget);

    boolean canDismiss(Widget widget);

    boolean onActorEvent(Widget widget, int type, int event);

    void onValueChanged(Widget widget, int value);
}
