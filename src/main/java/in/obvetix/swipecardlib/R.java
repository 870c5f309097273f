package in.obvetix.swipecardlib;

public final class R {
  public static final class attr {
    public static final int SwipeFlingPageStyle=0x7f01014f;
    public static final int SwipeFlingStyle=0x7f010147;
    public static final int bottom_swipe_detect=0x7f01014e;
    public static final int left_swipe_detect=0x7f01014b;
    public static final int max_visible=0x7f01014a;
    public static final int min_adapter_stack=0x7f010149;
    public static final int min_adapter_stack_page=0x7f010150;
    public static final int right_swipe_detect=0x7f01014c;
    public static final int rotation_degrees=0x7f010148;

    public static final int top_swipe_detect=0x7f01014d;
  }
  public static final class string {
    public static final int app_name=0x7f060054;

  }
  public static final class style {
    public static final int SwipeFling=0x7f0800e3;
  }
  public static final class styleable {
    public static final int[] SwipeCardView={
      0x7f010147, 0x7f010148, 0x7f010149, 0x7f01014a,
      0x7f01014b, 0x7f01014c, 0x7f01014d, 0x7f01014e
    };
    public static final int SwipeCardView_SwipeFlingStyle=0;
    public static final int SwipeCardView_bottom_swipe_detect=7;
    public static final int SwipeCardView_left_swipe_detect=4;
    public static final int SwipeCardView_max_visible=3;
    public static final int SwipeCardView_min_adapter_stack=2;
    public static final int SwipeCardView_right_swipe_detect=5;
    public static final int SwipeCardView_rotation_degrees=1;
    public static final int SwipeCardView_top_swipe_detect=6;
    public static final int[] SwipePageView={
      0x7f01014f, 0x7f010150
    };
    public static final int SwipePageView_SwipeFlingPageStyle=0;
    public static final int SwipePageView_min_adapter_stack_page=1;
  }
}
