/*
 * Feeds every touch over a row to a GestureDetector from onInterceptTouchEvent. A tap is reported
 * at its up event, when onSingleTapUp makes the detector return true; the event is then consumed
 * and onItemClick gets the row under it. A long press is reported later by the detector's own
 * callback, which finds the row through the RecyclerView most recently seen in
 * onInterceptTouchEvent.
 */
package rs.core.ui.adapters;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on the rows of a RecyclerView with their adapter position. The
 * context and the view may be null at construction: the touched RecyclerView is used.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onLongItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector detector;
    /**
     * Replaced by each intercepted view before the detector sees the event, so onLongPress looks
     * up rows in the list that is being touched.
     */
    private RecyclerView touched;

    public RecyclerItemClickListener(Context context, RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener = listener;
        this.touched = recyclerView;
        this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = touched.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    listener.onLongItemClick(child, touched.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        touched = view;
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // When no row is under the finger, the event never reaches the detector. A row that is
        // being removed can report RecyclerView.NO_POSITION (-1) as its position.
        if (child != null && detector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            return true;
        }
        // Returning false leaves scrolling and other gestures to the RecyclerView.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
