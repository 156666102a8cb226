package unnamed;

import calrarel.CalraRel;

/**
 * Cell with a row and column index
 */
public class GridCell {

    public int rowIndex;
    public int columnIndex;
    public String label;
    public int count = 0;
    public String content;

    static {
        CalraRel.classLoaded("bf");
    }

    /**
     * Constructor
     * @param row the row index
     * @param column the column index
     */
    GridCell(int row, int column) {
        rowIndex = row;
        columnIndex = column;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bf");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
