package it.vallelor.agenti.bean;

/**
 * One value of a catalogue filter. filter is the filter kind: 1 order, 2 letter, 3 page,
 * 4 category, 5 price, 6 last year.
 */
public class FilterValue {

    private int filter;
    private String key;
    private String value;
    private boolean selected = false;

    public FilterValue(int filter, String key, String value) {
        this.filter = filter;
        this.key = key;
        this.value = value;
    }

    public int getFilter() {
        return filter;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
