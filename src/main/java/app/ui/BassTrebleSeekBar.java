/*
 * On each layout pass, the bar's minimum and maximum height are set to half the view height, and
 * its minimum and maximum width to the view width. The thumb is rebuilt as a square bitmap whose
 * side equals the view height. A size change is found by comparing against the size stored by the
 * previous layout. API 29 and newer use the public setters, while older versions write
 * ProgressBar's private fields through reflection. The setThumb override keeps the thumb field in
 * step with the drawable the bar draws, and onLayout compares against that field.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.widget.SeekBar;

import com.veltavo.drbtm2.R;

import java.lang.reflect.Field;

/**
 * Seek bar for bass and treble that scales its thumb to the height of the view.
 */
public final class BassTrebleSeekBar extends SeekBar {

    /**
     * Size from the last layout, as view width by half the view height. It starts at 0 by 0, so
     * the first layout with a nonzero size counts as a change.
     */
    public Size size;

    /**
     * Current thumb drawable, set through setThumb or replaced by the scaled copy in onLayout.
     */
    public Drawable thumb;
    
    public BassTrebleSeekBar(Context context) {
        super(context, null);
        Log.d("BassTrebleSeekBar", "SeekBassTreble: ");
        size = new Size(0,0);
        setSplitTrack(false);
        // This goes through the override below, so the thumb field is set before onLayout first
        // dereferences it.
        setThumb(getContext().getDrawable(R.drawable.seekbar_basstreble_thumb));
        
        setProgressDrawable(getContext().getDrawable(R.drawable.progress_holo_light));
        setThumbOffset(0);
    }
    
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.d("BassTrebleSeekBar", "onLayout: ");
        // The thumb side is the full view height, and the bar gets half of it. A view 600 px wide
        // and 120 px tall gives a 600 by 60 bar and a 120 by 120 thumb.
        int thumbSize = bottom - top;
        Size oldSize = size;
        size = new Size(right-left,thumbSize/2);
        // runs when the size differs from the one of the last layout
        resize:
        if ((size.getWidth()!=oldSize.getWidth()) || (size.getHeight()!=oldSize.getHeight())) {
            // The public minimum and maximum width and height setters exist from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                setMaxHeight(size.getHeight());
                setMinHeight(size.getHeight());
                setMaxWidth(size.getWidth());
                setMinWidth(size.getWidth());
                } else {
                // compatible for different device version
                try {
                    Class clz = BassTrebleSeekBar.class;
                    // Walks up the class chain to ProgressBar, which declares the size fields. clz
                    // ends as null if ProgressBar is not found.
                    while (true) {
                        if (clz == null) {
                            clz = null;
                            break;
                        }    
                        if (clz.getName().equalsIgnoreCase("android.widget.ProgressBar")) {
                            break;
                        }
                        clz = clz.getSuperclass();
                        
                    }
                    // Leaves the labeled block, so requestLayout below is skipped when ProgressBar
                    // is not in the chain.
                    if (clz == null) break resize;
                    Field field = clz.getDeclaredField("mMaxHeight");
                    field.setAccessible(true);
                    field.set(this, size.getHeight());
                    field = clz.getDeclaredField("mMinHeight");
                    field.setAccessible(true);
                    field.set(this, size.getHeight());
                    field = clz.getDeclaredField("mMaxWidth");
                    field.setAccessible(true);
                    field.set(this, size.getWidth());
                    field = clz.getDeclaredField("mMinWidth");
                    field.setAccessible(true);
                    field.set(this, size.getWidth());
                    
                } catch (Exception e) {
                    // A reflection failure is only logged. Fields written before the failure keep
                    // their new values, and requestLayout still runs.
                    e.printStackTrace();
                }
                
            }
            requestLayout();
        }
        
        Size thumbSize2 = new Size(thumbSize,thumbSize);
        if (thumb.getIntrinsicWidth() != thumbSize2.getWidth() || thumb.getIntrinsicHeight() != thumbSize2.getHeight()) {
            Log.d("BassTrebleSeekBar", "setThumbSize: "+thumbSize2.toString());
            Drawable thumb = this.thumb;
            final Context context = getContext();
            final Size size = thumbSize2;
            
            // A BitmapDrawable's bitmap is scaled directly. A nine-patch is first drawn at its
            // intrinsic size into a new bitmap, which is ARGB_8888 unless the drawable is opaque.
            Bitmap bmpDrawable = null;
            if (thumb instanceof BitmapDrawable)
                bmpDrawable = ((BitmapDrawable) thumb).getBitmap();
        
            if (thumb instanceof NinePatchDrawable) {
                bmpDrawable = Bitmap.createBitmap(thumb.getIntrinsicWidth(),
                        thumb.getIntrinsicHeight(),
                        thumb.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                : Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bmpDrawable);
                thumb.setBounds(0, 0, thumb.getIntrinsicWidth(),
                        thumb.getIntrinsicHeight());
                thumb.draw(canvas);
            }
            if (bmpDrawable != null) {
                // Scaling is done without filtering. DENSITY_NONE on the bitmap makes the drawable
                // report its pixel size, so the check above matches on the next layout.
                bmpDrawable = Bitmap.createScaledBitmap(bmpDrawable, size.getWidth(), size.getHeight(), false);
                bmpDrawable.setDensity(Bitmap.DENSITY_NONE);
                thumb = new BitmapDrawable(context.getResources(), bmpDrawable);
                ((BitmapDrawable) thumb).getBitmap();
                ((BitmapDrawable) thumb).setTargetDensity(Bitmap.DENSITY_NONE);
                
            } else {
                // Any other drawable type leaves the bar with no thumb at all.
                thumb = null;
            }
            // Stored before being handed to the bar, so the next layout compares against the
            // scaled drawable.
            this.thumb = thumb;
            super.setThumb(thumb);
            requestLayout();
            
        }
        requestLayout();
        
        
    }
    
    /**
     * Keeps the thumb field equal to the drawable given to the bar, since onLayout reads the field
     * for its size check.
     */
    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
        
    }
}
