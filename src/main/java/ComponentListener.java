/**
 * Receives widget events; buildDialog wires dialogs to a listening parent.
 */
public interface ComponentListener {
    void onCommand(Widget widget);

    void onFrameChanged(Widget widget, Drawable drawable);

    boolean canFocus(Widget widget);

    boolean canDismiss(Widget widget);

    boolean onPointerDown(Widget widget, int x, int y);

    void onValueChanged(Widget widget, int value);
}
