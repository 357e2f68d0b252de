/*
 * Shows a list of attachment strings as a grid of image cells inside a DraggableGridView, keeping
 * the attachments list in the same order as the grid's children. setAttachmentsWithStrngs rebuilds
 * both the grid and the list; removeViewAt and addLocalAttachment then change both together, and
 * drag rearranges are copied into the list. In Edit mode a trailing add button sits after the
 * images while there are fewer than 8 attachments. Call setMode and setOnClickListener before
 * setAttachmentsWithStrngs, because the add button is only appended in Edit mode and takes the
 * click listener that is current when it is created.
 */
package com.jalritec.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class PhotoCell extends RelativeLayout {

    public static enum Mode {
        Normal, Edit
    }
    /**
     * Null until setMode is called; while null, no add button is ever appended.
     */
    Mode mode;
    DraggableGridView gridView;
    /**
     * Handed to each add button when it is created, so replacing it later does not change buttons
     * already in the grid.
     */
    View.OnClickListener clickListener;
    private Context context;
    /**
     * Null until setAttachmentsWithStrngs runs. Index i here matches grid child i, which
     * removeViewAt and onRearrange rely on.
     */
    ArrayList<String> attachments;

    // attributes read from XML
    private String exampleString;
    /**
     * Fallback used when the XML attribute is absent; in ARGB this is opaque red.
     */
    private int exampleColor = 0xffff0000;
    private float exampleDimension = 0;
    private Drawable exampleDrawable;

    private LayoutInflater inflater;

    public PhotoCell(Context context) {
        this(context, null);
    }

    public PhotoCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflater = LayoutInflater.from(getContext());
        initAttributes(attrs, defStyle);
    }

    /**
     * Reads the custom XML attributes, then builds the grid. Because it runs from the constructor,
     * gridView exists before any public method is called.
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.PhotoCell, defStyle, 0);

        exampleString = a.getString(R.styleable.PhotoCell_exampleString);

        exampleColor = a.getColor(R.styleable.PhotoCell_exampleColor,
                exampleColor);

        exampleDimension = a.getDimension(
                R.styleable.PhotoCell_exampleDimension, exampleDimension);

        if (a.hasValue(R.styleable.PhotoCell_exampleDrawable)) {
            exampleDrawable = a
                    .getDrawable(R.styleable.PhotoCell_exampleDrawable);
            // The callback lets the drawable ask this view to redraw itself.
            exampleDrawable.setCallback(this);
        }

        // Recycling returns the TypedArray to the framework, so all reads have to come before this
        // call.
        a.recycle();

        // Create a new layout for what we do here
        gridView = new DraggableGridView(getContext());
        addView(gridView);

        // Setup drag listener to do the data rearrange thing
        gridView.setOnRearrangeListener(new OnRearrangeListener() {
            @Override
            public void onRearrange(int oldIndex, int newIndex) {
                // Moves the item from oldIndex to newIndex by removing it and inserting it again.
                // For example, with [a,b,c], moving 0 to 2 removes a to give [b,c], then inserts
                // it to give [b,c,a].
                String bean = attachments.remove(oldIndex);
                if (oldIndex < newIndex) {
                    attachments.add(newIndex, bean);
                } else {
                    attachments.add(newIndex, bean);
                }
            }

        });
    }

    /**
     * Normal turns off touch focus and long click on the grid; Edit only sets the grid's
     * addEnabled flag and leaves the other two settings unchanged.
     */
    public void setMode(Mode mode) {
        this.mode = mode;

        if (mode == Mode.Normal) {
            gridView.setFocusableInTouchMode(false);
            gridView.setLongClickable(false);
        } else if (mode == Mode.Edit) {
            gridView.addEnabled = true;
        }
    }

    public Mode getMode() {
        return mode;
    }

    private ImageButton getAddBtn() {
        ImageButton btn = new ImageButton(context);
        btn.setBackgroundResource(R.drawable.btn_jiazhaopian_hd);
        btn.setOnClickListener(clickListener);
        return btn;
    }

    /**
     * Clears the grid and replaces the list, then adds one rounded Fresco cell per string. Each
     * cell is a fifth of the default display width square; for example, a 1080 px display gives
     * 216 px cells.
     */
    public void setAttachmentsWithStrngs(String[] attachments) {
        this.gridView.removeAllViews();
        this.attachments = new ArrayList<String>();
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth() / 5;
        for (int i = 0; i < attachments.length; i++) {
            this.attachments.add(attachments[i]);
            Resources resources = context.getResources();
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(
                    resources).setFadeDuration(100).setRoundingParams(RoundingParams.fromCornersRadius(resources.getDimension(R.dimen.dp_4)))
                    .build();
            InstrumentedDraweeView photoView = new InstrumentedDraweeView(context);
            photoView.setHierarchy(hierarchy);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width, width);
            photoView.setLayoutParams(params);
            photoView.setBackgroundResource(R.drawable.pic_touxiang_bg_hd);
            // The same dimension is used for both sides of the requested image size.
            int s = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(PFInterface
                            .imageAttachmentUrl(attachments[i], new PFInterface.Size(s,
                                    s)))).build();
            photoView.setController(Fresco
                    .newDraweeControllerBuilder().setImageRequest(request)
                    .setOldController(photoView.getController()).setControllerListener(photoView.getListener())
                    .setAutoPlayAnimations(true).build());
            this.gridView.addView(photoView);
            // For a path containing "sdcard", the cell just added is the grid's last child, so
            // replaceAddButtonWithImage swaps it for a plain ImageView that loads the local file.
            if (attachments[i].contains("sdcard")) {
                String fileStringPath = attachments[i];
                BitmapFactory.Options bmpFact = new BitmapFactory.Options();
                bmpFact.inSampleSize = 8;
                replaceAddButtonWithImage(fileStringPath);
            }
        }
        // Exactly 8 strings gets no add button and addEnabled is cleared; more than 8 still gets
        // no button, but the flag is left as it was.
        if (mode == Mode.Edit && attachments.length < 8) {
            gridView.addView(getAddBtn());
        }
        if (attachments.length == 8) {
            gridView.addEnabled = false;
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.gridView.setOnItemClickListener(listener);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        this.gridView.setOnClickListener(l);
        clickListener = l;
    }

    /**
     * Removes grid child index and attachment index together, so index must point at an image and
     * not at the add button. Going from 8 to 7 in Edit mode appends a new add button, because at 8
     * there was none.
     */
    @Override
    public void removeViewAt(int index) {
        this.gridView.removeViewAt(index);
        this.attachments.remove(index);

        if (mode == Mode.Edit && this.attachments.size() == 7) {
            this.gridView.addView(getAddBtn());
        }
        if (this.attachments.size() <= 7) {
            gridView.addEnabled = mode == Mode.Edit;
        }
    }

    /**
     * Always removes the grid's last child, whatever it is, and puts the file image in its place.
     */
    public void replaceAddButtonWithImage(String path) {
        ImageView iv = new ImageView(getContext());
        iv.setImageURI(Uri.fromFile(new File(path)));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        gridView.removeViewAt(gridView.getChildCount() - 1);
        gridView.addView(iv);
    }

    /**
     * Swaps the trailing add button for the file image. The size check runs before the path is
     * appended, so 6 existing items become 7 and the button comes back, while 7 become 8 with no
     * button and adding disabled.
     */
    public void addLocalAttachment(String path) {
        ImageView iv = new ImageView(getContext());
        iv.setImageURI(Uri.fromFile(new File(path)));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        gridView.removeViewAt(gridView.getChildCount() - 1);
        gridView.addView(iv);
        if (attachments.size() < 7) {
            gridView.addView(getAddBtn());
        } else {
            gridView.addEnabled = false;
        }
        attachments.add(path);
    }

    /**
     * Returns the internal list itself, so changes made by the caller also change what this view
     * holds.
     */
    public ArrayList<String> getAttachments() {
        return attachments;
    }

    /**
     * Joins the attachments with commas and no spaces, for example "a,b,c"; an empty list gives
     * "".
     */
    public String getAttachmentsString() {
        String attachmentsString = "";
        for (String id : getAttachments()) {
            if (attachmentsString.length() > 0) {
                attachmentsString += ",";
            }
            attachmentsString += id;
        }
        Log.i("albumString", attachmentsString);
        return attachmentsString;
    }

    /**
     * Puts each attachment string into the array in list order.
     */
    public JSONArray getAttachmentsIntsArray() {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < attachments.size(); i++) {
            arr.put(attachments.get(i));
        }
        return arr;
    }
}
