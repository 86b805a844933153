package com.dravilor.recyclerview.expandable;

public final class R {
	private R() {}
	
	public static final class attr {
		public static final int duration = 2130903325;
		public static final int expandableItemStyle = 2130903351;
		public static final int layoutContent = 2130903456;
		public static final int layoutHeader = 2130903457;
		public static final int layoutManager = 2130903458;
		public static final int reverseLayout = 2130903640;
		public static final int spanCount = 2130903687;
		public static final int stackFromEnd = 2130903693;
		
		private attr() {}
	}
	
	public static final class dimen {
		public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099807;
		public static final int item_touch_helper_swipe_escape_max_velocity = 2131099808;
		public static final int item_touch_helper_swipe_escape_velocity = 2131099809;
		
		private dimen() {}
	}
	
	public static final class id {
		public static final int item_touch_helper_previous_elevation = 2131230949;
		public static final int widget_expandableitem_contentlayout = 2131231172;
		public static final int widget_expandableitem_headerlayout = 2131231173;
		
		private id() {}
	}
	
	public static final class layout {
		public static final int widget_expandableitem = 2131427485;
		
		private layout() {}
	}
	
	public static final class styleable {
		public static final int ExpandableItemStyle_expandableItemStyle = 0;
		public static final int ExpandableItem_duration = 0;
		public static final int ExpandableItem_layoutContent = 1;
		public static final int ExpandableItem_layoutHeader = 2;
		public static final int RecyclerView_android_clipToPadding = 1;
		public static final int RecyclerView_android_descendantFocusability = 2;
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_fastScrollEnabled = 3;
		public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
		public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
		public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
		public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
		public static final int RecyclerView_layoutManager = 8;
		public static final int RecyclerView_reverseLayout = 9;
		public static final int RecyclerView_spanCount = 10;
		public static final int RecyclerView_stackFromEnd = 11;
		public static final int[] ExpandableItem = {2130903325, 2130903456, 2130903457};
		public static final int[] ExpandableItemStyle = {2130903351};
		public static final int[] RecyclerView = {
			0x010100c4, 0x010100eb, 0x010100f1, 2130903372, 2130903373, 2130903374, 2130903375, 2130903376, 2130903458, 2130903640, 2130903687, 2130903693
		};
		
		private styleable() {}
	}
}
