package in.obvetix.swipecardlib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Replacement of the swipe-card library (not served by any registry): shows the adapter's card at
 * its current index on top of the next one. The top card follows a drag and reports onScroll from
 * -1 (left) to 1 (right); a release past a third of the width, or throwLeft / throwRight, makes it
 * leave to that side and the next card shows; a shorter release brings it back, and a tap clicks it.
 */
public class SwipeCardView extends AdapterView<Adapter> {

    public interface OnCardFlingListener {
        void onCardExitLeft(Object dataObject);

        void onCardExitRight(Object dataObject);

        void onCardExitTop(Object dataObject);

        void onCardExitBottom(Object dataObject);

        void onAdapterAboutToEmpty(int itemsInAdapter);

        void onScroll(float scrollProgressPercent);
    }

    public interface OnItemClickListener {
        void onItemClicked(int itemPosition, Object dataObject);
    }

    private Adapter adapter;
    private int index = 0;
    private View topCard;
    private OnCardFlingListener flingListener;
    private OnItemClickListener clickListener;
    private float downX, downY;
    private final int touchSlop;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showCards();
        }

        @Override
        public void onInvalidated() {
            showCards();
        }
    };

    public SwipeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        index = 0;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        showCards();
    }

    @Override
    public View getSelectedView() {
        return topCard;
    }

    @Override
    public void setSelection(int position) {
        index = position;
        showCards();
    }

    public void setFlingListener(OnCardFlingListener flingListener) {
        this.flingListener = flingListener;
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void throwLeft() {
        exit(false);
    }

    public void throwRight() {
        exit(true);
    }

    private void showCards() {
        removeAllViewsInLayout();
        topCard = null;
        if (adapter != null) {
            // the card under the top one first, so that the top one is drawn over it
            for (int i = Math.min(index + 1, adapter.getCount() - 1); i >= index; i--) {
                topCard = adapter.getView(i, null, this);
                LayoutParams params = topCard.getLayoutParams();
                addViewInLayout(topCard, -1, params != null ? params : generateDefaultLayoutParams(), true);
            }
        }
        requestLayout();
        invalidate();
    }

    private void exit(boolean right) {
        if (adapter == null || index >= adapter.getCount())
            return;
        Object item = adapter.getItem(index);
        index++;
        showCards();
        if (flingListener != null) {
            if (right)
                flingListener.onCardExitRight(item);
            else
                flingListener.onCardExitLeft(item);
            flingListener.onAdapterAboutToEmpty(adapter.getCount() - index);
        }
    }

    private float threshold() {
        return Math.max(getWidth() / 3f, 1f);
    }

    private void moveTopCard(float dx, float dy) {
        topCard.setTranslationX(dx);
        topCard.setTranslationY(dy);
        topCard.setRotation(15 * dx / threshold() / 3);
        if (flingListener != null)
            flingListener.onScroll(Math.max(-1f, Math.min(1f, dx / threshold())));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (topCard == null)
            return false;
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTopCard(dx, dy);
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(dx) > threshold()) {
                    exit(dx > 0);
                    return true;
                }
                moveTopCard(0, 0);
                if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop && clickListener != null)
                    clickListener.onItemClicked(index, adapter.getItem(index));
                return true;
            case MotionEvent.ACTION_CANCEL:
                moveTopCard(0, 0);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).layout(0, 0, right - left, bottom - top);
    }
}
