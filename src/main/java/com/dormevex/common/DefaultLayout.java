/*
 * Computes default on-screen rectangles for a virtual gamepad, its function buttons, the menu
 * button and the game picture. The results are Android Rects stored in a caller-supplied array
 * indexed by the INDEX_ constants. getDefaultLayout lays out the pad for portrait or landscape,
 * with or without X/Y buttons, and uses the top edge it returns to place the game frame. It then
 * puts quick save, quick load and fast forward in a row at the origin, derives the A+B combo rect
 * from A and B, and snaps the rects to a grid of LAYOUT_UNIT times ratio. All sizes are unscaled
 * units multiplied by ratio, and all state lives in the passed arrays. Public helpers size a
 * single item, size the frame from the emulator bitmap, snap rects, and shift one rect or a whole
 * layout back inside a smaller screen.
 */
package com.dormevex.common;

import android.graphics.Rect;

import com.dormevex.engine.EmuEngine;

public class DefaultLayout {
	
	/**
	 * Pad size levels. getVpadLayout, getVpadLayoutXY and the item-size methods map each level to
	 * one row of the width tables below; any unknown value falls back to the normal row.
	 */
	public static final int VPAD_SIZE_SMALLEST = -2;
	public static final int VPAD_SIZE_SMALL = -1;
	public static final int VPAD_SIZE_NORMAL = 0;
	public static final int VPAD_SIZE_LARGE = 1;
	public static final int VPAD_SIZE_LARGEST = 2;
	/**
	 * Only the item-size methods recognise this value, and they give every item except the menu
	 * button a zero size. The layout methods treat it like any other unknown size, that is, as
	 * normal.
	 */
	private static final int VPAD_SIZE_HIDE = -100;
	
	/**
	 * Aspect choices for getGameFrameSize: 4:3 and 16:9 replace the bitmap width with its height
	 * times 4/3 or 16/9, and the default keeps the bitmap's own width.
	 */
	public static final int ASPECT_RATIO_DEF = 0;
	public static final int ASPECT_RATIO_4_3 = 1;
	public static final int ASPECT_RATIO_16_9 = 2;
	
	/**
	 * Negative values mark the two special frame modes. Any other scale is a plain multiplier on
	 * the bitmap size, so 2.0f turns a 256x224 bitmap into a 512x448 frame.
	 */
	public static final float FRAME_SCALE_AUTO = -1.0f;
	public static final float FRAME_SCALE_FORCEFULLSCREEN = -2.0f;

   	/**
   	 * Bit flags packed into the uiFlagRotation argument and tested with flagOn.
   	 */
   	public static final int LAYOUT_EDITMODE				= 0x0001;
   	public static final int LAYOUT_KEEP_DEFRES			= 0x0002;
   	/**
   	 * getDefaultLayout multiplies this 8 by ratio to get the snapping step, so ratio 1.5 snaps
   	 * rects to a 12-pixel grid.
   	 */
   	public static final int LAYOUT_UNIT					= 0x0008;  	
   	public static final int LAYOUT_ENABLE_LR			= 0x0004;
   	public static final int LAYOUT_ENABLE_XY			= 0x0008;  	
   	
	/**
	 * Gap between Select and Start, split half on each side of the screen centre.
	 */
	protected static final int VPAD_STASEL_SPACE_LANDSCAPE = 24;
	protected static final int VPAD_STASEL_SPACE_PORTRAIT = 24;
        
        /**
         * Distance kept from the left and right screen edges; in landscape it is also the gap
         * under the D-pad and the face buttons.
         */
        protected static final int VPAD_SIDE_MARGIN_VERTICAL = 16;
	/**
	 * Margins above and below the Start/Select row in portrait. Landscape uses half the bottom
	 * margin and no top margin.
	 */
	protected static final int VPAD_START_TOP_MARGIN = 24;
	protected static final int VPAD_START_BOTTOM_MARGIN = 16;
	
	/**
	 * Side of the square menu button pinned to the top-right corner.
	 */
	protected static final int MENU_BUTTON_WIDTH = 48;
	/**
	 * Horizontal gap between the three function buttons.
	 */
	protected static final int FUNC_BUTTON_SPACE = 48;
	
	/**
	 * Widths in unscaled units for the layout without X/Y buttons, multiplied by ratio before use.
	 * L/R and Start/Select get a height of one third of their width.
	 */
	protected static final int NORMAL_MARGIN_WIDTH = 16;
	protected static final int NORMAL_DPAD_WIDTH = 160;
	protected static final int NORMAL_BUTTON_WIDTH = 72;
	protected static final int NORMAL_SBUTTON_WIDTH = 64;
	protected static final int NORMAL_LRBUTTON_WIDTH = 88;
	protected static final int NORMAL_FUNC_BUTTON_WIDTH = 40;

	protected static final int SMALL_MARGIN_WIDTH = 16;
	protected static final int SMALL_DPAD_WIDTH = 144;
	protected static final int SMALL_BUTTON_WIDTH = 64;
	protected static final int SMALL_SBUTTON_WIDTH = 56;
	protected static final int SMALL_LRBUTTON_WIDTH = 80;
	protected static final int SMALL_FUNC_BUTTON_WIDTH = 32;
	
	protected static final int SMALLEST_MARGIN_WIDTH = 16;
	protected static final int SMALLEST_DPAD_WIDTH = 112;
	protected static final int SMALLEST_BUTTON_WIDTH = 48;
	protected static final int SMALLEST_SBUTTON_WIDTH = 48;
	protected static final int SMALLEST_LRBUTTON_WIDTH = 56;
	protected static final int SMALLEST_FUNC_BUTTON_WIDTH = 24;

	protected static final int LARGE_MARGIN_WIDTH = 16;
	protected static final int LARGE_DPAD_WIDTH = 176;
	protected static final int LARGE_BUTTON_WIDTH = 80;
	protected static final int LARGE_SBUTTON_WIDTH = 72;
	protected static final int LARGE_LRBUTTON_WIDTH = 96;
	protected static final int LARGE_FUNC_BUTTON_WIDTH = 48;

	protected static final int LARGEST_MARGIN_WIDTH = 16;
	protected static final int LARGEST_DPAD_WIDTH = 208;
	protected static final int LARGEST_BUTTON_WIDTH = 96;
	protected static final int LARGEST_SBUTTON_WIDTH = 80;
	protected static final int LARGEST_LRBUTTON_WIDTH = 112;
	protected static final int LARGEST_FUNC_BUTTON_WIDTH = 64;
	
	/**
	 * Tables for the layout with X and Y buttons. The D-pad and A/B here are one step smaller than
	 * in the plain tables, and XYBUTTON is the side of the square X and Y buttons.
	 */
	protected static final int XY_NORMAL_MARGIN_WIDTH = 16;
	protected static final int XY_NORMAL_DPAD_WIDTH = 144;
	protected static final int XY_NORMAL_BUTTON_WIDTH = 64;
	protected static final int XY_NORMAL_SBUTTON_WIDTH = 64;
	protected static final int XY_NORMAL_LRBUTTON_WIDTH = 88;
	protected static final int XY_NORMAL_XYBUTTON_WIDTH = 56;
	
	protected static final int XY_SMALL_MARGIN_WIDTH = 16;
	protected static final int XY_SMALL_DPAD_WIDTH = 128;
	protected static final int XY_SMALL_BUTTON_WIDTH = 56;
	protected static final int XY_SMALL_SBUTTON_WIDTH = 56;
	protected static final int XY_SMALL_LRBUTTON_WIDTH = 80;
	protected static final int XY_SMALL_XYBUTTON_WIDTH = 48;
	
	protected static final int XY_SMALLEST_MARGIN_WIDTH = 16;
	protected static final int XY_SMALLEST_DPAD_WIDTH = 112;
	protected static final int XY_SMALLEST_BUTTON_WIDTH = 48;
	protected static final int XY_SMALLEST_SBUTTON_WIDTH = 48;
	protected static final int XY_SMALLEST_LRBUTTON_WIDTH = 56;
	protected static final int XY_SMALLEST_XYBUTTON_WIDTH = 40;

	protected static final int XY_LARGE_MARGIN_WIDTH = 16;
	protected static final int XY_LARGE_DPAD_WIDTH = 160;
	protected static final int XY_LARGE_BUTTON_WIDTH = 72;
	protected static final int XY_LARGE_SBUTTON_WIDTH = 72;
	protected static final int XY_LARGE_LRBUTTON_WIDTH = 96;
	protected static final int XY_LARGE_XYBUTTON_WIDTH = 64;

	protected static final int XY_LARGEST_MARGIN_WIDTH = 16;
	protected static final int XY_LARGEST_DPAD_WIDTH = 192;
	protected static final int XY_LARGEST_BUTTON_WIDTH = 80;
	protected static final int XY_LARGEST_SBUTTON_WIDTH = 80;
	protected static final int XY_LARGEST_LRBUTTON_WIDTH = 112;
	protected static final int XY_LARGEST_XYBUTTON_WIDTH = 72;

	/**
	 * Slots in the layout array. The values run 0 to 15 without gaps, and ITEM_NAME lists names in
	 * the same order.
	 */
	public static final int INDEX_BUTTON_DPAD = 0;
	public static final int INDEX_BUTTON_SELECT = 4;
	public static final int INDEX_BUTTON_START = 3;
	public static final int INDEX_BUTTON_A = 1;
	public static final int INDEX_BUTTON_B = 2;
	public static final int INDEX_BUTTON_L = 5;
	public static final int INDEX_BUTTON_R = 6;	
	/**
	 * Slot for the combined A+B press area between A and B; INDEX_BUTTON_YB plays the same role
	 * for Y and B.
	 */
	public static final int INDEX_BUTTON_AB = 7;	
	public static final int INDEX_BUTTON_MENU = 8;	
	public static final int INDEX_GAME_FRAME = 9;	
	public static final int INDEX_QUICK_SAVE = 10;
	public static final int INDEX_QUICK_LOAD = 11;	
	public static final int INDEX_FAST_FORWARD = 12;
	public static final int INDEX_BUTTON_X = 13;
	public static final int INDEX_BUTTON_Y = 14;	
	public static final int INDEX_BUTTON_YB = 15;	
        
	/**
	 * Length a rect array needs to hold every slot, 0 through 15.
	 */
	public static final int MAX_RECT = 16;	
	
	/**
	 * Indexed by slot value, so ITEM_NAME[INDEX_BUTTON_START] is "start" and
	 * ITEM_NAME[INDEX_BUTTON_SELECT] is "select".
	 */
	public static final String[] ITEM_NAME = {
		"dpad","button_a","button_b","start","select","button_l",
		"button_r","button_ab","menu","game_frame","quick_save",
		"quick_load", "fast_forward", "button_x", "button_y", "button_yb" 
	};
	public static final int MARGIN_SIZE_NORMAL	= 0;
	public static final int MARGIN_SIZE_LARGE	= 1;
	public static final int MARGIN_SIZE_LARGEST	= 2;
	
	/**
	 * True when any bit of flag is set in value.
	 */
	public static boolean flagOn(int value,int flag) {
		return (value & flag) != 0;
	}
	
	/**
	 * Gives a fresh empty Rect to every pad and function button slot, leaves the menu and game
	 * frame slots as they are, and returns the full height as the top of the pad area.
	 */
	protected static int getVPadLayoutForHide(Rect[] rects,int width,int height)
	{

		rects[INDEX_BUTTON_DPAD]=new Rect();
		rects[INDEX_BUTTON_SELECT]=new Rect();
		rects[INDEX_BUTTON_START]=new Rect();
		rects[INDEX_BUTTON_A]=new Rect();
		rects[INDEX_BUTTON_B]=new Rect();
		rects[INDEX_BUTTON_L]=new Rect();
		rects[INDEX_BUTTON_R]=new Rect();
		rects[INDEX_BUTTON_AB]=new Rect();
		rects[INDEX_QUICK_SAVE]=new Rect();
		rects[INDEX_QUICK_LOAD]=new Rect();
		rects[INDEX_FAST_FORWARD]=new Rect();
		rects[INDEX_BUTTON_X]=new Rect();
		rects[INDEX_BUTTON_Y]=new Rect();
		rects[INDEX_BUTTON_YB]=new Rect();
		
		return height;
	}

	/**
	 * The steps must run in this order: the pad methods return the top that the frame placement
	 * needs, and the combo rect needs A and B to exist. rects must hold at least MAX_RECT entries.
	 * ratio must be at least 0.125 so the snapping step is at least 1, because trim divides by it.
	 */
	protected static void getDefaultLayout(Rect[] rects,int width,int height,float ratio,float frame_scale,int aspect_ratio,int size,int uiFlagRotation)
	{
		int top;
		if(!flagOn(uiFlagRotation,LAYOUT_ENABLE_XY))
			top=getVpadLayout(rects,width,height,ratio,size,uiFlagRotation);
                else
			top=getVpadLayoutXY(rects,width,height,ratio,size,uiFlagRotation);

		// In portrait the frame is centred in the band above top. In landscape the frame is
		// centred in the full height, and the landscape pad returns height anyway.
		getGameFrameLayout(rects,width,height,frame_scale,aspect_ratio,top,uiFlagRotation);

		getFuncButtonLayout(rects,width,height,ratio,size);
		
                // Writes into the existing AB object, replacing the thin strip the pad methods
                // stored there with a button-sized rect centred between A and B.
                getCustomABYB(rects[INDEX_BUTTON_A],rects[INDEX_BUTTON_B],rects[INDEX_BUTTON_AB]);
                
		// Snapping step, for example (int)(8 * 2.0) = 16.
		int align=(int)(LAYOUT_UNIT * ratio);
		// Null slots are skipped, so a longer array with unused entries is tolerated.
		for(int i=0;i<rects.length;i++) {
			if(rects[i] != null)
				trim(rects[i],align,i);
		}
	}
	/**
	 * Places quick save, quick load and fast forward in one row starting at (0,0). At normal size
	 * and ratio 1 they are 40-pixel squares at x 0, 88 and 176, with 48-pixel gaps.
	 */
	private static void getFuncButtonLayout(Rect[] rects,int width,int height,float ratio,int size){
		int item_size;
		switch(size){
		case VPAD_SIZE_SMALLEST:
			item_size=SMALLEST_FUNC_BUTTON_WIDTH;
			break;
		case VPAD_SIZE_SMALL:
			item_size=SMALL_FUNC_BUTTON_WIDTH;
			break;
		case VPAD_SIZE_LARGE:
			item_size=LARGE_FUNC_BUTTON_WIDTH;
			break;
		case VPAD_SIZE_LARGEST:
			item_size=LARGEST_FUNC_BUTTON_WIDTH;
			break;
		case VPAD_SIZE_NORMAL:
			default:
			item_size=NORMAL_FUNC_BUTTON_WIDTH;
		}
		item_size=(int)(item_size * ratio);
		int space=(int)(FUNC_BUTTON_SPACE * ratio);
		int buttons_width=item_size*3 + space*2;
		
		int x=0;
		int y=0;
		rects[INDEX_QUICK_SAVE]=new Rect(x,y,x+item_size,y+item_size);
		x+=item_size+space;
		rects[INDEX_QUICK_LOAD]=new Rect(x,y,x+item_size,y+item_size);
		x+=item_size+space;
		rects[INDEX_FAST_FORWARD]=new Rect(x,y,x+item_size,y+item_size);
	}
	/**
	 * Centres the frame horizontally, so x can be negative when the frame is wider than the
	 * screen; only y is clamped. Example: a 1280x720 landscape screen in auto mode with a 957x720
	 * frame gives x = 161 and y = 0.
	 */
	private static void getGameFrameLayout(Rect[] rects,int width,int height,float frame_scale,int aspect_ratio,int top,int uiFlagRotation) {
		Rect rcFrame = getGameFrameSize(width,height,frame_scale,aspect_ratio,uiFlagRotation);
		int x,y;

		if(frame_scale == FRAME_SCALE_AUTO){
			if(width<height) {
				x = (width-rcFrame.width())/2;
				// Portrait centres the frame in the band above the pad. With top 998 and a 720x541
				// frame, y = (998 - 541) / 2 = 228.
				y = (top-rcFrame.height())/2;
			} else {
				x = (width-rcFrame.width())/2;
				y = (height-rcFrame.height())/2;
			}
		} else if(frame_scale == FRAME_SCALE_FORCEFULLSCREEN) {
			// The size already equals the screen, so the frame starts at the origin.
			x = 0;
			y = 0;
		} else {
			x = (width-rcFrame.width())/2;
			if(width<height)
				y = (top-rcFrame.height())/2;
			else
				y = (height-rcFrame.height())/2;
		}
		// A frame taller than its band would start above the screen; clamping pins it to the top
		// edge so it overflows downward instead.
		if(y < 0) y = 0;
		rects[INDEX_GAME_FRAME] = new Rect(x,y,x+rcFrame.width(),y+rcFrame.height());
	}
	
	/**
	 * Lays out the pad without X/Y buttons. It sets the menu rect, picks a table row and zeroes
	 * the L/R width when LAYOUT_ENABLE_LR is clear. xybtn stays 0, so X, Y and YB end up empty.
	 * Returns the top of the pad area.
	 */
	private static int getVpadLayout(Rect[] rects,int width,int height,float ratio,int size, int uiFlagRotation) {
		int top;
		boolean portrait = (width<height);

		//Menu button x y
		int menu_width = (int)(MENU_BUTTON_WIDTH * ratio);
		// Square pinned to the top-right corner; 720 wide at ratio 1 gives 672,0,720,48.
		rects[INDEX_BUTTON_MENU] = new Rect(width-menu_width,0,width,menu_width);
		
		// Only xybtn is initialised here; the switch assigns every other variable in every branch,
		// default included.
		int dpad,margin,btn,sbtn,lbtn,xybtn = 0;
		switch(size) {
		case VPAD_SIZE_SMALLEST:	
			dpad = SMALLEST_DPAD_WIDTH;		
			margin = SMALLEST_MARGIN_WIDTH;			
			btn = SMALLEST_BUTTON_WIDTH;			
			sbtn = SMALLEST_SBUTTON_WIDTH;			
			lbtn = SMALLEST_LRBUTTON_WIDTH;
			break;
		case VPAD_SIZE_SMALL:
			dpad = SMALL_DPAD_WIDTH;		
			margin = SMALL_MARGIN_WIDTH;			
			btn = SMALL_BUTTON_WIDTH;			
			sbtn = SMALL_SBUTTON_WIDTH;			
			lbtn = SMALL_LRBUTTON_WIDTH;
			break;
		case VPAD_SIZE_LARGE:
			dpad = LARGE_DPAD_WIDTH;		
			margin = LARGE_MARGIN_WIDTH;			
			btn = LARGE_BUTTON_WIDTH;			
			sbtn = LARGE_SBUTTON_WIDTH;			
			lbtn = LARGE_LRBUTTON_WIDTH;
			break;
		case VPAD_SIZE_LARGEST:
			dpad = LARGEST_DPAD_WIDTH;		
			margin = LARGEST_MARGIN_WIDTH;			
			btn = LARGEST_BUTTON_WIDTH;			
			sbtn = LARGEST_SBUTTON_WIDTH;			
			lbtn = LARGEST_LRBUTTON_WIDTH;
			break;
		case VPAD_SIZE_NORMAL:
		default:
			dpad = NORMAL_DPAD_WIDTH;		
			margin = NORMAL_MARGIN_WIDTH;			
			btn = NORMAL_BUTTON_WIDTH;			
			sbtn = NORMAL_SBUTTON_WIDTH;			
			lbtn = NORMAL_LRBUTTON_WIDTH;
		}
		// A zero width makes the portrait and landscape methods give L and R empty rects. In
		// portrait it also drops the L/R row from the returned top.
		if (!flagOn(uiFlagRotation, LAYOUT_ENABLE_LR)) {
			lbtn = 0;
		}
		
		
		if(portrait)
			top = getVPadLayoutForPortrait(rects,width,height,ratio,dpad,margin,btn,sbtn,lbtn,xybtn);
		else
			top = getVPadLayoutForLandscape(rects,width,height,ratio,dpad,margin,btn,sbtn,lbtn,xybtn);

		return top;
	}
	
	/**
	 * Returns one item's size as a rect at the origin, with right as the width and bottom as the
	 * height. Example, normal size at ratio 2: D-pad 320x320, Start 128x42 (128/3 rounds down). X
	 * and Y get an empty rect here, as do slots not listed, such as AB, YB and the game frame.
	 */
	private static Rect getItemDefaultSize(int item,int size,float ratio) {
		Rect size_rect=new Rect();

		// Only fbtn is initialised; every other variable is assigned in every branch.
		int dpad,btn,sbtn,lbtn,fbtn = 0;
		switch(size) {
		case VPAD_SIZE_HIDE:
			dpad = 0;
			btn = 0;
			sbtn = 0;
			lbtn = 0;
			fbtn = 0;
			break;
		case VPAD_SIZE_SMALLEST:	
			dpad = SMALLEST_DPAD_WIDTH;		
			btn = SMALLEST_BUTTON_WIDTH;			
			sbtn = SMALLEST_SBUTTON_WIDTH;			
			lbtn = SMALLEST_LRBUTTON_WIDTH;
			fbtn = SMALLEST_FUNC_BUTTON_WIDTH;
			break;
		case VPAD_SIZE_SMALL:
			dpad = SMALL_DPAD_WIDTH;		
			btn = SMALL_BUTTON_WIDTH;			
			sbtn = SMALL_SBUTTON_WIDTH;			
			lbtn = SMALL_LRBUTTON_WIDTH;		
			fbtn = SMALL_FUNC_BUTTON_WIDTH;
			break;
		case VPAD_SIZE_LARGE:
			dpad = LARGE_DPAD_WIDTH;		
			btn = LARGE_BUTTON_WIDTH;			
			sbtn = LARGE_SBUTTON_WIDTH;			
			lbtn = LARGE_LRBUTTON_WIDTH;			
			fbtn = LARGE_FUNC_BUTTON_WIDTH;			
			break;
		case VPAD_SIZE_LARGEST:
			dpad = LARGEST_DPAD_WIDTH;		
			btn = LARGEST_BUTTON_WIDTH;			
			sbtn = LARGEST_SBUTTON_WIDTH;			
			lbtn = LARGEST_LRBUTTON_WIDTH;			
			fbtn = LARGEST_FUNC_BUTTON_WIDTH;			
			break;
		case VPAD_SIZE_NORMAL:
		default:
			dpad = NORMAL_DPAD_WIDTH;		
			btn = NORMAL_BUTTON_WIDTH;			
			sbtn = NORMAL_SBUTTON_WIDTH;			
			lbtn = NORMAL_LRBUTTON_WIDTH;			
			fbtn = NORMAL_FUNC_BUTTON_WIDTH;			
			break;
		}

		switch(item) {
		case INDEX_BUTTON_DPAD:
			size_rect.right = (int)(dpad * ratio);
			size_rect.bottom = (int)(dpad * ratio);
			break;
		case INDEX_BUTTON_A:
			size_rect.right = (int)(btn * ratio);
			size_rect.bottom = (int)(btn * ratio);
			break;
		case INDEX_BUTTON_B:
			size_rect.right = (int)(btn * ratio);
			size_rect.bottom = (int)(btn * ratio);
			break;
		case INDEX_BUTTON_L:
			size_rect.right = (int)(lbtn * ratio);
			// The division by 3 happens after scaling and truncation: 88 at ratio 1.5 gives width
			// 132 and height 44.
			size_rect.bottom = (int)(lbtn * ratio) / 3;
			break;
		case INDEX_BUTTON_R:
			size_rect.right = (int)(lbtn * ratio);
			size_rect.bottom = (int)(lbtn * ratio) / 3;
			break;
		case INDEX_BUTTON_START:
			size_rect.right = (int)(sbtn * ratio);
			size_rect.bottom = (int)(sbtn * ratio) / 3;
			break;
		case INDEX_BUTTON_SELECT:
			size_rect.right = (int)(sbtn * ratio);
			size_rect.bottom = (int)(sbtn * ratio) / 3;
			break;
		case INDEX_BUTTON_MENU:
			size_rect.right =   (int) (MENU_BUTTON_WIDTH * ratio);
			size_rect.bottom =  (int) (MENU_BUTTON_WIDTH * ratio);
			break;
		case INDEX_QUICK_SAVE:
		case INDEX_QUICK_LOAD:
		case INDEX_FAST_FORWARD:
			size_rect.right =   (int) (fbtn * ratio);
			size_rect.bottom =  (int) (fbtn * ratio);
			break;
                case INDEX_BUTTON_X:
                case INDEX_BUTTON_Y:
			size_rect.right =  0;
			size_rect.bottom =  0;
			break;
		}
		return size_rect;
	}
    
        
   	/**
   	 * Same flow as getVpadLayout but reads the XY tables and passes a non-zero xybtn, so X, Y and
   	 * YB get real rects.
   	 */
   	private static int getVpadLayoutXY(Rect[] rects,int width,int height,float ratio,int size, int uiFlagRotation) {
		int top;
		boolean portrait = (width<height);

		//Menu button x y
		int menu_width = (int)(MENU_BUTTON_WIDTH * ratio);
		rects[INDEX_BUTTON_MENU] = new Rect(width-menu_width,0,width,menu_width);
		
		int dpad,margin,btn,sbtn,lbtn,xybtn = 0;
		switch(size) {
		case VPAD_SIZE_SMALLEST:	
			dpad = XY_SMALLEST_DPAD_WIDTH;		
			margin = XY_SMALLEST_MARGIN_WIDTH;			
			btn = XY_SMALLEST_BUTTON_WIDTH;			
			sbtn = XY_SMALLEST_SBUTTON_WIDTH;			
			lbtn = XY_SMALLEST_LRBUTTON_WIDTH;
			xybtn =XY_SMALLEST_XYBUTTON_WIDTH;
			break;
		case VPAD_SIZE_SMALL:
			dpad = XY_SMALL_DPAD_WIDTH;		
			margin = XY_SMALL_MARGIN_WIDTH;			
			btn = XY_SMALL_BUTTON_WIDTH;			
			sbtn = XY_SMALL_SBUTTON_WIDTH;			
			lbtn = XY_SMALL_LRBUTTON_WIDTH;		
			xybtn =XY_SMALL_XYBUTTON_WIDTH;
			break;
		case VPAD_SIZE_LARGE:
			dpad = XY_LARGE_DPAD_WIDTH;		
			margin = XY_LARGE_MARGIN_WIDTH;			
			btn = XY_LARGE_BUTTON_WIDTH;			
			sbtn = XY_LARGE_SBUTTON_WIDTH;			
			lbtn = XY_LARGE_LRBUTTON_WIDTH;
			xybtn =XY_LARGE_XYBUTTON_WIDTH;
			break;
		case VPAD_SIZE_LARGEST:
			dpad = XY_LARGEST_DPAD_WIDTH;		
			margin = XY_LARGEST_MARGIN_WIDTH;			
			btn = XY_LARGEST_BUTTON_WIDTH;			
			sbtn = XY_LARGEST_SBUTTON_WIDTH;			
			lbtn = XY_LARGEST_LRBUTTON_WIDTH;
			xybtn =XY_LARGEST_XYBUTTON_WIDTH;
			break;
		case VPAD_SIZE_NORMAL:
		default:
			dpad = XY_NORMAL_DPAD_WIDTH;		
			margin = XY_NORMAL_MARGIN_WIDTH;			
			btn = XY_NORMAL_BUTTON_WIDTH;			
			sbtn = XY_NORMAL_SBUTTON_WIDTH;			
			lbtn = XY_NORMAL_LRBUTTON_WIDTH;
			xybtn =XY_NORMAL_XYBUTTON_WIDTH;
			break;
		}
		if (!flagOn(uiFlagRotation, LAYOUT_ENABLE_LR)) {
			lbtn = 0;
		}
                
		if(portrait)
			top = getVPadLayoutForPortrait(rects,width,height,ratio,dpad,margin,btn,sbtn,lbtn,xybtn);
		else
			top = getVPadLayoutForLandscape(rects,width,height,ratio,dpad,margin,btn,sbtn,lbtn,xybtn);

		return top;
	}
	
	/**
	 * XY counterpart of getItemDefaultSize. Function buttons still read the plain tables, and X
	 * and Y get a square of the scaled XY width.
	 */
	private static Rect getItemDefaultSizeXY(int item,int size,float ratio) {
		Rect size_rect=new Rect();

		int dpad,btn,sbtn,lbtn,fbtn,xybtn = 0;
		switch(size) {
		case VPAD_SIZE_HIDE:
			dpad = 0;
			btn = 0;
			sbtn = 0;
			lbtn = 0;
			fbtn = 0;
			xybtn = 0;
			break;
		case VPAD_SIZE_SMALLEST:	
			dpad = XY_SMALLEST_DPAD_WIDTH;		
			btn = XY_SMALLEST_BUTTON_WIDTH;			
			sbtn = XY_SMALLEST_SBUTTON_WIDTH;			
			lbtn = XY_SMALLEST_LRBUTTON_WIDTH;
			fbtn = SMALLEST_FUNC_BUTTON_WIDTH;
			xybtn =XY_SMALLEST_XYBUTTON_WIDTH;
			break;
		case VPAD_SIZE_SMALL:
			dpad = XY_SMALL_DPAD_WIDTH;		
			btn = XY_SMALL_BUTTON_WIDTH;			
			sbtn = XY_SMALL_SBUTTON_WIDTH;			
			lbtn = XY_SMALL_LRBUTTON_WIDTH;		
			fbtn = SMALL_FUNC_BUTTON_WIDTH;
			xybtn =XY_SMALL_XYBUTTON_WIDTH;
			break;
		case VPAD_SIZE_LARGE:
			dpad = XY_LARGE_DPAD_WIDTH;		
			btn = XY_LARGE_BUTTON_WIDTH;			
			sbtn = XY_LARGE_SBUTTON_WIDTH;			
			lbtn = XY_LARGE_LRBUTTON_WIDTH;			
			fbtn = LARGE_FUNC_BUTTON_WIDTH;			
			xybtn =XY_LARGE_XYBUTTON_WIDTH;
			break;
		case VPAD_SIZE_LARGEST:
			dpad = XY_LARGEST_DPAD_WIDTH;		
			btn = XY_LARGEST_BUTTON_WIDTH;			
			sbtn = XY_LARGEST_SBUTTON_WIDTH;			
			lbtn = XY_LARGEST_LRBUTTON_WIDTH;			
			fbtn = LARGEST_FUNC_BUTTON_WIDTH;			
			xybtn =XY_LARGEST_XYBUTTON_WIDTH;
			break;
		case VPAD_SIZE_NORMAL:
		default:
			dpad = XY_NORMAL_DPAD_WIDTH;		
			btn = XY_NORMAL_BUTTON_WIDTH;			
			sbtn = XY_NORMAL_SBUTTON_WIDTH;			
			lbtn = XY_NORMAL_LRBUTTON_WIDTH;			
			fbtn = NORMAL_FUNC_BUTTON_WIDTH;			
			xybtn =XY_NORMAL_XYBUTTON_WIDTH;
			break;
		}

		switch(item) {
		case INDEX_BUTTON_DPAD:
			size_rect.right = (int)(dpad * ratio);
			size_rect.bottom = (int)(dpad * ratio);
			break;
		case INDEX_BUTTON_A:
			size_rect.right = (int)(btn * ratio);
			size_rect.bottom = (int)(btn * ratio);
			break;
		case INDEX_BUTTON_B:
			size_rect.right = (int)(btn * ratio);
			size_rect.bottom = (int)(btn * ratio);
			break;
		case INDEX_BUTTON_L:
			size_rect.right = (int)(lbtn * ratio);
			size_rect.bottom = (int)(lbtn * ratio) / 3;
			break;
		case INDEX_BUTTON_R:
			size_rect.right = (int)(lbtn * ratio);
			size_rect.bottom = (int)(lbtn * ratio) / 3;
			break;
		case INDEX_BUTTON_START:
			size_rect.right = (int)(sbtn * ratio);
			size_rect.bottom = (int)(sbtn * ratio) / 3;
			break;
		case INDEX_BUTTON_SELECT:
			size_rect.right = (int)(sbtn * ratio);
			size_rect.bottom = (int)(sbtn * ratio) / 3;
			break;
		case INDEX_BUTTON_MENU:
			size_rect.right =   (int) (MENU_BUTTON_WIDTH * ratio);
			size_rect.bottom =  (int) (MENU_BUTTON_WIDTH * ratio);
			break;
		case INDEX_QUICK_SAVE:
		case INDEX_QUICK_LOAD:
		case INDEX_FAST_FORWARD:
			size_rect.right =   (int) (fbtn * ratio);
			size_rect.bottom =  (int) (fbtn * ratio);
			break;
                case INDEX_BUTTON_X:
                case INDEX_BUTTON_Y:
			size_rect.right =   (int) (xybtn * ratio);
			size_rect.bottom =  (int) (xybtn * ratio);
			break;
		}
		return size_rect;
	}
    
        

        /**
         * Portrait pad. A bottom strip holds Start/Select. Above it are the D-pad on the left and,
         * on the right, A over B, whose stack has the same height as the D-pad. L/R sit above
         * both, and X/Y sit left of A/B. Returns the top of the whole pad block.
         */
        private static int getVPadLayoutForPortrait(Rect[] rects,int width,int height,float ratio,
	int dpad_size,int button_margin_size,int button_size,int sbutton_size,int lrbutton_size,int xybutton_size) 
	{
		int dpad_width = (int)(dpad_size * ratio);
		int button_margin_width = (int)(button_margin_size * ratio);
		int button_width = (int)(button_size * ratio);
		int side_margin_width = (int)(VPAD_SIDE_MARGIN_VERTICAL * ratio);
		int start_bottom_margin_width = (int)(VPAD_START_BOTTOM_MARGIN * ratio);
		int start_top_margin_width = (int)(VPAD_START_TOP_MARGIN * ratio);
		int start_space = (int)(VPAD_STASEL_SPACE_PORTRAIT * ratio);
		int start_width = (int)(sbutton_size * ratio);
		int start_height = start_width / 3;
		// Height reserved below the D-pad and face buttons for the Start/Select row and its
		// margins; normal size at ratio 1 gives 21 + 16 + 24 = 61.
		int start_margin = start_height + start_bottom_margin_width + start_top_margin_width;
		
                int xybutton_width = (int)(xybutton_size * ratio);
                
		int x,y;
		x = side_margin_width;
		// The D-pad bottom sits start_margin above the screen bottom. On a 720x1280 screen, normal
		// size at ratio 1, this gives 16,1059,176,1219.
		y = height - dpad_width-start_margin;
		rects[INDEX_BUTTON_DPAD] = new Rect(x,y,
		x+dpad_width,y + dpad_width);
		
		// Select ends start_space/2 left of centre and Start begins start_space/2 right of it, so
		// the pair is symmetric. At 720 wide, normal size, Select spans x 284–348 and Start spans
		// 372–436.
		x = (width /2) - (start_space / 2) - start_width;
		y = height - start_bottom_margin_width-  start_height;
		rects[INDEX_BUTTON_SELECT] = new Rect(x,y,
		x+start_width,y+start_height);
		x = (width /2) +(start_space / 2);
		y = height - start_bottom_margin_width -  start_height;
		rects[INDEX_BUTTON_START] = new Rect(x,y,
				x+start_width,y+start_height);
        
		x = width - button_width-side_margin_width;	
		// A is stacked above B with a margin gap. In the normal table 72 + 16 + 72 = 160 matches
		// the D-pad, so A's top (1059) lines up with the D-pad's top.
		y = height - button_width-button_margin_width - button_width - start_margin;
		rects[INDEX_BUTTON_A] = new Rect(x,y,
		x+button_width,y+button_width);
		
                if (!(xybutton_size == 0)) {
                     // X sits left of A with another side-margin gap. Adding button_width -
                     // xybutton_width moves the smaller X down so its bottom matches A's. Example,
                     // XY normal at 720 wide: x = 720 - 64 - 16 - 56 - 16 = 568.
                     x = width -button_width-side_margin_width-xybutton_width-side_margin_width;
                     y = height - button_width-button_margin_width - button_width - start_margin;
                     y += button_width - xybutton_width;
                    rects[INDEX_BUTTON_X] = new Rect(x,y,x+xybutton_width,y+xybutton_width);
                } else {
                    // An empty rect here makes the later combo step give an empty YB, and the
                    // trimming helpers skip empty rects.
                    rects[INDEX_BUTTON_X] = new Rect();
                }
                
                x = width - button_width-side_margin_width;	
		y = height - button_width-button_margin_width - start_margin;
		// This strip, one margin high, fills the gap between A and B; getDefaultLayout replaces it
		// with the combo rect afterwards.
		rects[INDEX_BUTTON_AB] = new Rect(x,y,x+button_width,y+button_margin_width);
                
		x = width - button_width-side_margin_width;	
		y = height - button_width - start_margin;
		rects[INDEX_BUTTON_B] = new Rect(x,y,
			  x+button_width,y+button_width);
                if (!(xybutton_size == 0)) {
                    x = width -button_width-side_margin_width-xybutton_width-side_margin_width;
                    y = height - button_width - start_margin;
                    // Y shares B's top edge, so the smaller Y lines up with B at the top rather
                    // than the bottom.
                    rects[INDEX_BUTTON_Y] = new Rect(x,y,x+xybutton_width,y+xybutton_width);
                } else
                    rects[INDEX_BUTTON_Y] = new Rect();
		// A fresh object is needed because getCustomABYB writes into the rect it is given; without
		// X/Y it stays empty.
		rects[INDEX_BUTTON_YB] = new Rect();
                if (!(xybutton_size == 0))
                    getCustomABYB(rects[INDEX_BUTTON_Y],rects[INDEX_BUTTON_B],rects[INDEX_BUTTON_YB]);
		
                
		int top;
		if(lrbutton_size != 0) {
			int LR_width = (int)(lrbutton_size * ratio);
			int LR_height = LR_width / 3;
			
			x = side_margin_width;
			// L and R sit two margins above the D-pad. Normal size at ratio 1 on 720x1280 gives L
			// at 16,998,104,1027.
			y = height - LR_height - button_margin_width*2 - dpad_width - start_margin;
			rects[INDEX_BUTTON_L] = new Rect(x,y,
			x+LR_width,y+LR_height);
			x = width - LR_width - side_margin_width;
			y = height - LR_height - button_margin_width*2 - dpad_width - start_margin;
			rects[INDEX_BUTTON_R] = new Rect(x,y,
			x+LR_width,y+LR_height);
			
			// Equals the L/R top, so the frame is centred above the L/R row: 998 in the example.
			// Without L/R, top is one margin above the D-pad (1043).
			top = height - LR_height - button_margin_width - dpad_width - start_margin- button_margin_width;
		} else {
			rects[INDEX_BUTTON_L] = new Rect();
			rects[INDEX_BUTTON_R] = new Rect();
			top = height - dpad_width - start_margin - button_margin_width;
		}
                
		return top;
	}
	/**
	 * Landscape pad. The D-pad sits bottom-left and A/B bottom-right, each one side margin above
	 * the bottom. Start/Select are centred at the bottom with half the bottom margin. Returns the
	 * full height, because the landscape frame is centred over the whole screen.
	 */
	private static int getVPadLayoutForLandscape(Rect[] rects,int width,int height,float ratio,
			int dpad_size,int button_margin_size,int button_size,int sbutton_size,int lrbutton_size,int xybutton_size) {
		int dpad_width = (int)(dpad_size * ratio);
		int button_margin_width = (int)(button_margin_size * ratio);
		int button_width = (int)(button_size * ratio);
		int side_margin_width = (int)(VPAD_SIDE_MARGIN_VERTICAL * ratio);
		// Half the portrait bottom margin: 8 at ratio 1.
		int start_bottom_margin_width = (int)(VPAD_START_BOTTOM_MARGIN * ratio) / 2;
		int start_space = (int)(VPAD_STASEL_SPACE_LANDSCAPE * ratio);
		int start_width = (int)(sbutton_size * ratio);
		int start_height = start_width / 3;
		
                int xybutton_width = (int)(xybutton_size * ratio);
                
		int x,y;
		x = side_margin_width;
		// On a 1280x720 screen, normal size at ratio 1, the D-pad is 16,544,176,704.
		y = height - dpad_width - side_margin_width;
		rects[INDEX_BUTTON_DPAD] = new Rect(x,y,
		x+dpad_width,y + dpad_width);
		
		x = (width /2) - (start_space / 2) - start_width;
		y = height - start_bottom_margin_width-start_height;
		rects[INDEX_BUTTON_SELECT] = new Rect(x,y,
				x+start_width,y+start_height);
		
		x = (width /2) +(start_space / 2);
		y = height - start_bottom_margin_width-start_height;
		rects[INDEX_BUTTON_START] = new Rect(x,y,
				x+start_width,y+start_height);
        
                
		x = width -button_width-side_margin_width;	
		// Same example: A is 1192,544,1264,616 and B (below) is 1192,632,1264,704, both level with
		// the D-pad.
		y = height - button_width-button_margin_width - button_width - side_margin_width;
		rects[INDEX_BUTTON_A] = new Rect(x,y,
		x+button_width,y+button_width);
		
                if (!(xybutton_size == 0)) {
                     x = width -button_width-side_margin_width-xybutton_width-side_margin_width;
                     y = height - button_width-button_margin_width - button_width - side_margin_width;
                     y += button_width - xybutton_width;
                     rects[INDEX_BUTTON_X] = new Rect(x,y,x+xybutton_width,y+xybutton_width);
                } else {
                    rects[INDEX_BUTTON_X] = new Rect();
                }
              
		
		x = width -button_width-side_margin_width;	
		y = height - button_width-button_margin_width - side_margin_width;
		rects[INDEX_BUTTON_AB] = new Rect(x,y,
				x+button_width,y+button_margin_width);
                
		
		x = width -button_width-side_margin_width;	
		y = height - button_width - side_margin_width;
		rects[INDEX_BUTTON_B] = new Rect(x,y,x+button_width,y+button_width);

                if (!(xybutton_size == 0)) {
                    x = width -button_width-side_margin_width-xybutton_width-side_margin_width;
                    y = height - button_width - side_margin_width;
                    rects[INDEX_BUTTON_Y] = new Rect(x,y,x+xybutton_width,y+xybutton_width);
                } else
                    rects[INDEX_BUTTON_Y] = new Rect();
                
                rects[INDEX_BUTTON_YB] = new Rect();
                if (!(xybutton_size == 0))
                    getCustomABYB(rects[INDEX_BUTTON_Y],rects[INDEX_BUTTON_B],rects[INDEX_BUTTON_YB]);    
                
		if(lrbutton_size != 0) {
			int LR_width = (int)(lrbutton_size * ratio);
			int LR_height = LR_width / 3;
		
			x = side_margin_width;
			// Same example: L and R get y = 720 - 29 - 32 - 160 - 16 = 483.
			y = height - LR_height - button_margin_width * 2- dpad_width - side_margin_width;
			rects[INDEX_BUTTON_L] = new Rect(x,y,
			x+LR_width,y+LR_height);
			x = width - LR_width - side_margin_width;
			y = height - LR_height - button_margin_width * 2 - dpad_width - side_margin_width;
			rects[INDEX_BUTTON_R] = new Rect(x,y,
			x+LR_width,y+LR_height);
		} else {
			rects[INDEX_BUTTON_L] = new Rect();
			rects[INDEX_BUTTON_R] = new Rect();
		}

		return height;
	}
	
	/**
	 * Chooses the XY or plain tables by LAYOUT_ENABLE_XY, the same test getDefaultLayout uses.
	 */
	public static Rect getItemDefaultSize(int item,int size,float ratio,int uiFlagRotation) {
		return (!flagOn(uiFlagRotation, LAYOUT_ENABLE_XY)) ? getItemDefaultSize(item,size,ratio) : getItemDefaultSizeXY(item,size,ratio);
	}
	/**
	 * Sizes the frame from the emulator's current bitmap. Example: a 256x224 bitmap at 4:3 becomes
	 * 298 wide. Auto mode then gives 957x720 on a 720-high landscape screen, or 720x541 on a
	 * 720-wide portrait screen. In auto mode both bitmap dimensions act as divisors, so they must
	 * be non-zero.
	 */
	public static Rect getGameFrameSize(int width,int height,float scale,int aspect_ratio,int uiFlagRotation)
	{
		boolean is_horizon_priority_value = flagOn(uiFlagRotation,LAYOUT_KEEP_DEFRES);
		int is_horizon = is_horizon_priority_value ? 1 : 0;
		
		boolean is_editmode = flagOn(uiFlagRotation,LAYOUT_EDITMODE);
		int game_draw_width = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR);
		int game_draw_height = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR);

		switch(aspect_ratio) {
		case ASPECT_RATIO_4_3:
			// Multiplying before dividing keeps precision: 224 * 4 / 3 = 298, whereas 4 / 3 in int
			// math would be 1.
			game_draw_width = game_draw_height * 4 / 3;
			break;
		case ASPECT_RATIO_16_9:
			game_draw_width = game_draw_height * 16 / 9;
			break;
		}
		
		int dest_width,dest_height;
		if(scale == FRAME_SCALE_AUTO) {
			if(width<height) {
				dest_width =  width;
				dest_height = width * game_draw_height / game_draw_width;
			} else {
				dest_height = height;
				dest_width = height * game_draw_width / game_draw_height;
			}
		} else if(scale == FRAME_SCALE_FORCEFULLSCREEN) {
			dest_width = width;
			dest_height = height;
		} else {
			
			dest_width = (int)(game_draw_width * scale);
			dest_height = (int)(game_draw_height * scale);
		}
		
		return new Rect(0,0,dest_width,dest_height);
	}

    	/**
    	 * Writes into rc a rect centred midway between the centres of rcA and rcB, with their
    	 * averaged width and height. Example: A 632,1059,704,1131 and B 632,1147,704,1219 give
    	 * 632,1103,704,1175, overlapping the inner halves of both. If either input is empty, rc is
    	 * emptied.
    	 */
    	public static void getCustomABYB(Rect rcA,Rect rcB, Rect rc){
		if(rcA.isEmpty() || rcB.isEmpty()) {
			rc.setEmpty();
			return;
		}
		int ax = (rcA.left + rcA.right)/2;
		int ay = (rcA.top + rcA.bottom)/2;
		int bx = (rcB.left + rcB.right)/2;
		int by = (rcB.top + rcB.bottom)/2;
		int cx = (ax + bx)/2;
		int cy = (ay + by)/2;
		int cw = (rcA.width() + rcB.width())/2;
		int ch = (rcA.height() + rcB.height())/2;
		rc.left = cx - cw/2;
		rc.top = cy - ch/2;
		rc.right = cx + cw/2;
		rc.bottom = cy + ch/2;
		// Orders the edges so that left ≤ right and top ≤ bottom.
		if(rc.left > rc.right) {
			int t = rc.left; rc.left = rc.right; rc.right = t;
		}
		if(rc.top > rc.bottom) {
			int t = rc.top; rc.top = rc.bottom; rc.bottom = t;
		}
	}        

	
	/**
	 * Shrinks width and height down to multiples of align, keeping left and top. A width of 75
	 * with align 8 becomes 72. Empty rects are untouched.
	 */
	public static void trimSize(Rect rc,int align) {
		if(rc.isEmpty()) return;

		int width = rc.width();
		int height = rc.height();
		width -= width % align;
		height -= height % align;
		rc.right = rc.left + width;
		rc.bottom = rc.top + height;
	}
	
	/**
	 * Moves left and top to the nearest multiple of align while keeping the size; a tie rounds up.
	 * With align 8, left 11 becomes 8, 13 becomes 16 and 12 becomes 16.
	 */
	public static void trimPos(Rect rc,int align) {
		if(rc.isEmpty()) return;

		int width = rc.width();
		int height = rc.height();
		int mod;
		
		mod = rc.left % align;
		if(mod < align - mod)
			rc.left -= mod;
		else
			rc.left += align - mod;
		mod = rc.top % align;
		if(mod < align - mod)
			rc.top -= mod;
		else
			rc.top += align - mod;

		rc.right = rc.left + width;
		rc.bottom = rc.top + height;
	}
	
	public static void trimRect(Rect rc,int align) {
		trimSize(rc,align);
		trimPos(rc,align);
	}
	
	/**
	 * Start, Select, L and R get only their position snapped, so their one-third height isn't cut:
	 * 21 at align 8 would shrink to 16. Menu and game frame keep their computed rects.
	 */
	public static void trim(Rect rc,int align,int index) {
		switch(index) {
		case INDEX_BUTTON_START:
		case INDEX_BUTTON_SELECT:
		case INDEX_BUTTON_L:
		case INDEX_BUTTON_R:
			trimPos(rc,align);
			break;
		case INDEX_BUTTON_MENU:
		case INDEX_GAME_FRAME:
			break;
		default:
			trimRect(rc,align);
		}
	}
	
	/**
	 * Shifts rc inside the screen while keeping its size. A rect that fits moves only as far as
	 * needed: with a 720-wide screen, 680..760 becomes 640..720. A wider or taller rect is moved
	 * to start at 0 if it began inside, or to end at the screen edge if it ended inside, so it
	 * covers the full span.
	 */
	public static void reviseRect(int screen_width,int screen_height,Rect rc) {
		if(rc.isEmpty()) return;
		
		int diff;
		
		if(rc.width() <= screen_width) {
			if(rc.right > screen_width) {
				diff = rc.right - screen_width;
				rc.left -= diff;
				rc.right -= diff;
			} else if(rc.left < 0) {
				diff = -rc.left;
				rc.left = 0;
				rc.right += diff;
			}
		} else {
			if(rc.left > 0) {
				diff = rc.left;
				rc.left = 0;
				rc.right -= diff;
			} else if(rc.right < screen_width) {
				diff = rc.right - screen_width;
				rc.left -= diff;
				rc.right -= diff;
			}
		}
		
		if(rc.height() <= screen_height) {
			if(rc.bottom > screen_height) {
				diff = rc.bottom - screen_height;
				rc.top -= diff;
				rc.bottom -= diff;
			}
			if(rc.top < 0) {
				diff = -rc.top;
				rc.top = 0;
				rc.bottom += diff;
			}
		} else {
			if(rc.top > 0) {
				diff = rc.top;
				rc.top = 0;
				rc.bottom -= diff;
			} else if(rc.bottom < screen_height) {
				diff = rc.bottom - screen_height;
				rc.top -= diff;
				rc.bottom -= diff;
			}
		}
		
	}
	
	/**
	 * Moves a layout made for idealHeight onto a screen realHeight tall. Extents come from
	 * non-empty rects other than the menu and game frame, but the game frame is moved along with
	 * the others. If the span fits and a rect is above 0, everything shifts down by that
	 * overshoot. If instead the bottom passes realHeight, everything shifts up so the bottom gap
	 * equals the ideal one. Example: ideal 1280, real 1200, bottom_max 1219 give a 61 gap and an
	 * 80 shift, so the bottom becomes 1139.
	 */
	public static void reviseHeight(int realHeight,int idealHeight,int align, Rect[] rects) {
		int top_min = Integer.MAX_VALUE;
		int bottom_max = 0;
		for(int i=0;i<rects.length;i++) {
			if(i == INDEX_BUTTON_MENU || i == INDEX_GAME_FRAME || rects[i] == null || rects[i].isEmpty()) continue;
			if(rects[i].top < top_min) top_min = rects[i].top;
			if(rects[i].bottom > bottom_max) bottom_max = rects[i].bottom;
		}
		int top_margin = top_min;
		int bottom_margin = idealHeight - bottom_max;
		
		int diff1 = 0 - top_min;
		int diff2 = bottom_max - realHeight;
		for(int i=0;i<rects.length;i++) {
			if(i == INDEX_BUTTON_MENU || rects[i] == null || rects[i].isEmpty()) continue;
			// When the span is taller than the screen, each rect moves up by the same amount only
			// if its new top stays below top_min, so the uppermost items keep their place. With no
			// qualifying rects, top_min stays at Integer.MAX_VALUE and nothing moves.
			if(bottom_max - top_min > realHeight) {
				if(rects[i].top - diff2 - bottom_margin > top_margin)
					rects[i].offsetTo(rects[i].left,rects[i].top - diff2 - bottom_margin);
			} else {
				if(top_min < 0) {
					rects[i].offsetTo(rects[i].left,rects[i].top + diff1);
				} else if(bottom_max > realHeight) {
					rects[i].offsetTo(rects[i].left,rects[i].top - diff2 - bottom_margin);
				}
			}
		}
	}
	
	/**
	 * Horizontal counterpart of reviseHeight, applying the same rules to left, right and width.
	 */
	public static void reviseWidth(int realWidth, int idealWidth, int align, Rect[] rects) {
		int left_min = Integer.MAX_VALUE;
		int right_max = 0;
		for(int i=0;i<rects.length;i++) {
			if(i == INDEX_BUTTON_MENU || i == INDEX_GAME_FRAME || rects[i] == null || rects[i].isEmpty()) continue;
			if(rects[i].left < left_min) left_min = rects[i].left;
			if(rects[i].right > right_max) right_max = rects[i].right;
		}
		int left_margin = left_min;
		int right_margin = idealWidth - right_max;
		
		int diff1 = 0 - left_min;
		int diff2 = right_max - realWidth;
		for(int i=0;i<rects.length;i++) {
			if(i == INDEX_BUTTON_MENU || rects[i] == null || rects[i].isEmpty()) continue;
			if(right_max - left_min > realWidth) {
				if(rects[i].left - diff2 - right_margin > left_margin)
					rects[i].offsetTo(rects[i].left - diff2 - right_margin,rects[i].top);
			} else {
				if(left_min < 0) {
					rects[i].offsetTo(rects[i].left + diff1,rects[i].top);
				} else if(right_max > realWidth) {
					rects[i].offsetTo(rects[i].left - diff2 - right_margin,rects[i].top);
				}
			}
		}
	}
};
