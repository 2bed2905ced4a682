package app.values;

import com.google.android.material.datepicker.e_2;

/**
 * Stand-in for Material's ShapeAppearanceModel (renamed app.values.PanelState; not served here):
 * four corner treatments, four corner sizes and four edge treatments.
 */
public final class PanelState {
    public final int kind;
    public e_2 firstValue;
    public e_2 secondValue;
    public e_2 thirdValue;
    public e_2 fourthValue;
    public SizeValue firstSize;
    public SizeValue secondSize;
    public SizeValue thirdSize;
    public SizeValue fourthSize;
    public ValueHolder firstHolder;
    public ValueHolder secondHolder;
    public ValueHolder thirdHolder;
    public ValueHolder fourthHolder;

    public PanelState(int kind) {
        this.kind = kind;
    }
}
