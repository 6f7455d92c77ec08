package net.zenvalin.android.client.common;

public interface DragListener {

    /**
     * Reports the row being dragged and the row it is over.
     */
    public void onDrag(int from, int over);

}
