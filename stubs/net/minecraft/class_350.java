// Stand-in for Minecraft's EntryListWidget (class_350): rows of entries, one selected; a click
// goes to the entry under the mouse.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_350<E extends class_350.class_351<E>> extends class_339 {
    protected final class_310 field_22740;
    protected final int field_22741;
    private final List<E> entries = new ArrayList<>();
    private E selected;

    public class_350(class_310 client, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_2561.method_43470(""));
        this.field_22740 = client;
        this.field_22741 = itemHeight;
    }

    protected int method_25321(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    /**
     * Only the rows are cleared here; Minecraft's list also drops its selected entry.
     */
    protected void method_25339() { entries.clear(); }

    public void method_25313(E entry) { selected = entry; }

    public E method_25334() { return selected; }

    public List<E> method_25396() { return entries; }

    public int method_25342() { return method_46426() + method_25368() / 2 - method_25322() / 2 + 2; }

    public int method_25322() { return 220; }

    /**
     * Rows start 4 pixels below the top with no scroll offset or header, unlike Minecraft's list,
     * which shifts them by the scroll amount.
     */
    private int rowTop(int index) { return method_46427() + 4 + index * field_22741; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (int i = 0; i < entries.size(); i++) {
            E entry = entries.get(i);
            context.drawn.add("row " + i + " at " + method_25342() + "," + rowTop(i) + (entry == selected ? " (selected)" : ""));
            // hovered is always passed as false here, whereas Minecraft computes it from the
            // mouse.
            entry.method_25343(context, i, rowTop(i), method_25342(), method_25322(), field_22741 - 4,
                    mouseX, mouseY, false, delta);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22764 || !method_25405(mouseX, mouseY)) return false;
        for (int i = 0; i < entries.size(); i++) {
            E entry = entries.get(i);
            if (mouseY >= rowTop(i) && mouseY < rowTop(i) + field_22741
                    && mouseX >= method_25342() && mouseX < method_25342() + method_25322()
                    && entry.method_25402(mouseX, mouseY, button)) {
                method_25313(entry);
                return true;
            }
        }
        return false;
    }

    public abstract static class class_351<E extends class_351<E>> implements class_364 {
        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                                          int mouseX, int mouseY, boolean hovered, float delta);
    }
}
