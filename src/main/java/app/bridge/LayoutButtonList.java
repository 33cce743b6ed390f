package app.bridge;

/** The fifteen keys of one layout, five per key row. */
public final class LayoutButtonList {
    public final LayoutButton[] buttons;

    public LayoutButtonList(LayoutButton[] buttons) {
        this.buttons = buttons;
    }
}
