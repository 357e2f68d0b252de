/*
 * Lets the user supply front and back photos of an ID card in a two-cell grid, taken with the
 * camera or picked from the gallery, compresses each one off the UI thread and returns the
 * compressed paths to the caller as the activity result. A tap on a cell sets photoUri and opens
 * the picker sheet, which starts the camera or gallery with a request code that packs both the
 * source and the cell. onActivityResult unpacks that code and hands the image to
 * BitmapCompressTask on MusicApplication.imageTaskExecutor. The task's listener stores the result
 * per cell, updates frontPath/backPath and the result intent, and redraws the grid. Starting paths
 * come from the path_f/path_b extras set by newIntent.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.io.File;
import java.util.HashMap;

public class PFUploadIDActivity extends BaseActivity  implements AdapterView.OnItemClickListener, PFHeader.PFHeaderListener  {

	private RelativeLayout pickLayout = null;
    
    private PFHeader header = null;
    
    private GridView gridView = null;
    
    /**
     * Front image path, first taken from the path_f extra and then replaced by the compressed file
     * path. In getView a value containing ".jpg" is shown as a local file, and any other non-empty
     * value is passed to PFInterface.imageAttachmentUrl to build a remote image URL.
     */
    private String frontPath = null;
    
    private String backPath = null;

	private IdAdapter idAdapter = null;
	
	/**
	 * Compression results keyed by grid position (0 front, 1 back). When getView finds an entry
	 * for a cell, it shows that file in place of the path branch.
	 */
	private HashMap<Integer, BitmapCompressTask.CompressBean> compressedBeans = new HashMap<>();
    
    /**
     * Builds the launch intent. The two paths become the initial front and back values that
     * onCreate reads back under the same keys.
     */
    public static Intent newIntent(Context context, String path_f, String path_b) {
		Intent intent = new Intent(context, PFUploadIDActivity.class);
		intent.putExtra("path_f", path_f);
		intent.putExtra("path_b", path_b);
		return intent;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_upload_id);
        
        Intent intent = this.getIntent();
        frontPath = intent.getStringExtra("path_f");
        backPath = intent.getStringExtra("path_b");
        
        this.initViews();
        this.initEvents();
    }
    
    @Override
    protected void initViews(){
    	header = (PFHeader)this.findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("上传身份证", "");
        header.setListener(this);
        
        pickLayout = (RelativeLayout)this.findViewById(R.id.id_pic_layout);
        // Makes the picture area as wide as the display and half as tall, e.g. 1080 px wide gives
        // 1080x540.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getWindow().getWindowManager().getDefaultDisplay().getWidth(), 
        		getWindow().getWindowManager().getDefaultDisplay().getWidth() / 2);
        pickLayout.setLayoutParams(params);
        
        gridView = (GridView)this.findViewById(R.id.id_gridview);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        idAdapter = new IdAdapter();
        gridView.setAdapter(idAdapter);
        gridView.setOnItemClickListener(this);
    }
    
    @Override
    protected void initEvents() {
    }
    
    @Override
	public void onLeftClicked() {
		this.finish();
	}

	@Override
	public void onRightClicked() {
	}
    
    // request code = base code (capture or pick) + grid index * 2
    private void showPickDialog(final int idx) {
        // Applies the sheet style to the activity theme before the ActionSheet is built, so the
        // sheet created next uses it.
        this.setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "相册")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // Button 0 opens the camera and has it write straight to photoUri, which
                        // onItemClick prepared. Button 1 opens the gallery picker inside a
                        // chooser.
                        switch (index) {
                            case 0: {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                startActivityForResult(intent, captureCode + idx * 2);
                                break;
                            }
                            case 1: {
                                Intent getImageByalbum = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                getImageByalbum.setType("image/*");
                                startActivityForResult(Intent.createChooser(getImageByalbum, "相册"),
                                		pickCode + idx * 2);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }).show();
    }
    
    /**
     * Base request codes. Both must stay below 2, because onActivityResult recovers them as
     * requestCode % 2.
     */
    int captureCode = 0;
    int pickCode = 1;
    /**
     * Camera output target, set anew by onItemClick before each sheet is shown.
     * compressCapturedImage reads the photo from here, not from the returned intent.
     */
    Uri photoUri;

    /**
     * Kept across picks so the result carries every side processed so far. After both sides are
     * done it holds both path_f and path_b.
     */
    private Intent resultIntent = new Intent();
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
    	super.onActivityResult(requestCode, resultCode, imageReturnIntent);
    	
    	// Decodes the packed code. For example, the back cell (1) picked from the gallery
    	// (pickCode 1) sends 1 + 1*2 = 3, so 3 % 2 = 1 selects the gallery branch and 3 / 2 = 1
    	// selects the back cell.
    	int idx = requestCode % 2;
    	requestCode = requestCode / 2;

        // Cancelled or failed results are ignored, leaving the cell's previous image and path as
        // they were.
        if (resultCode == RESULT_OK) {
            if (idx == pickCode) {
                compressPickedImage(imageReturnIntent, requestCode);
            } else if (idx == captureCode) {
                compressCapturedImage(imageReturnIntent, requestCode);
            }
        }
    }

    /**
     * Compresses the photo the camera saved at photoUri; the returned intent is not read. The
     * loading dialog opens after the task starts and closes in onResult. If the result path is
     * null, nothing else changes.
     */
    private void compressCapturedImage(Intent imageReturnIntent, final int requestCode) {
        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean cb) {
            	dismissLoadingDialog();
            	if (cb.path != null) {
            		compressedBeans.put(requestCode, cb);
                	// requestCode is already the decoded grid position here: 0 updates the front,
                	// 1 the back.
                	switch (requestCode) {
            		case 0:
            			frontPath = cb.path;
            			resultIntent.putExtra("path_f", frontPath);
            			break;
            		case 1:
            			backPath = cb.path;
            			resultIntent.putExtra("path_b", backPath);
            			break;
            		}
            		// Called after every successful compression, so the caller gets RESULT_OK with
            		// the latest paths even when the user leaves through the header's back button.
            		setResult(RESULT_OK, resultIntent);
                	idAdapter.notifyDataSetChanged();
            	}
            }
        });
        putAsyncTask(task.executeOnExecutor(MusicApplication.imageTaskExecutor, photoUri));
        showLoadingDialog("图片处理中");
    }

    private void compressPickedImage(Intent imageReturnIntent, final int requestCode) {
        // Turns the gallery content URI into a filesystem path through the MediaStore DATA column.
        // managedQuery lets the activity manage the cursor's lifecycle.
        Uri selectedImage = imageReturnIntent.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(selectedImage, filePathColumn,
                null, null, null);
        // An empty query, a missing column or a null path ends the method quietly: no dialog is
        // shown and nothing is stored.
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String thisPath = column_index < 0 ? null : cursor.getString(column_index);
        if (thisPath == null) {
            return;
        }
        // Wraps the path as a file Uri, so the compress task gets the same kind of input as in the
        // camera case.
        Uri uri = Uri.fromFile(new File(thisPath));

        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean cb) {
            	dismissLoadingDialog();
            	if (cb.path != null) {
            		compressedBeans.put(requestCode, cb);
            		
            		switch (requestCode) {
            		case 0:
            			frontPath = cb.path;
            			resultIntent.putExtra("path_f", frontPath);
            			break;
            		case 1:
            			backPath = cb.path;
            			resultIntent.putExtra("path_b", backPath);
            			break;
            		}
            		setResult(RESULT_OK, resultIntent);
                	idAdapter.notifyDataSetChanged();
            	}
            }
        });
        putAsyncTask(task.executeOnExecutor(MusicApplication.imageTaskExecutor, uri));
        showLoadingDialog("图片处理中");
    }

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// One fixed file per cell (id_pic_0.jpg, id_pic_1.jpg) in the app's external Pictures
		// directory, so retaking a side overwrites that side's previous capture.
		String fileName = String.format("id_pic_%d.jpg", position);
        File outputFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        photoUri = Uri.fromFile(outputFile);
        showPickDialog(position);
	}
	
	/**
	 * Cached child views of one cell, plus the path chosen for it on the last bind.
	 */
	class IdHolder{
		public ImageView icon;
		public InstrumentedDraweeView pic;
		public TextView tip;
		public String path;
	}
	
	/**
	 * Always reports two cells: position 0 is the front and 1 is the back. getItem and getItemId
	 * carry no data, so click handling uses the position alone.
	 */
	class IdAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		public IdAdapter(){
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IdHolder holder = null;
			// Inflates a new cell when there is no recycled view or the recycled view has no
			// holder tag; otherwise it reuses the cached children.
			if (convertView == null || convertView.getTag() == null) {
				holder = new IdHolder();
				convertView = mInflater.inflate(R.layout.list_item_id_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.id_icon);
				holder.pic = (InstrumentedDraweeView) convertView.findViewById(R.id.id_pic);
				holder.tip = (TextView) convertView.findViewById(R.id.id_tip);
				convertView.setTag(holder);
			} else {
				holder = (IdHolder) convertView.getTag();
			}
			
			if (position == 0) {
				holder.path = frontPath;				
				holder.tip.setText("点击上传 (正面)");
			} else if (position == 1) {
				holder.path = backPath;
				holder.tip.setText("点击上传 (反面)");
			}
			
			// An empty path hides the preview and leaves only the tip text showing.
			if (!holder.path.isEmpty()) {
				if (holder.path.contains(".jpg")){
					Log.i("Holder.pic", "holder.path.contains"+holder.path);
					holder.pic.setVisibility(View.VISIBLE);
					File file;
					file =  new File(holder.path);
					holder.pic.setImageURI(Uri.fromFile(file));
				}else{
					Log.i("Holder.pic", "!holder.path.contains"+holder.path);
					holder.pic.setVisibility(View.VISIBLE);
                    // Requests the remote image scaled to a square half the display width. Passing
                    // the old controller lets Fresco reuse it when the cell is recycled.
                    ImageRequest request = ImageRequestBuilder
			                .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(holder.path,
			                		new PFInterface.Size(getWindow().getWindowManager().getDefaultDisplay().getWidth()/2,
			                        		getWindow().getWindowManager().getDefaultDisplay().getWidth()/2))))
			                .build();
			        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
			                .setImageRequest(request)
			                .setOldController(holder.pic.getController())
			                .setControllerListener(holder.pic.getListener())
			                .setAutoPlayAnimations(true);	        
			        AbstractDraweeController controller = controllerBuilder.build();
			        holder.pic.setController(controller);
			        holder.pic.setTag(holder.pic.getId(), position);
				}
			}else{
				holder.pic.setVisibility(View.GONE);
			}
			
			// Square cells of (display width − 30) / 2, e.g. (1080 − 30) / 2 = 525 px per side.
			int width = getWindowManager().getDefaultDisplay().getWidth()-30;
			convertView.setLayoutParams(new AbsListView.LayoutParams(width/2, width/2));
			
			// A compressed result takes priority over the path branch above and is shown
			// center-cropped.
			BitmapCompressTask.CompressBean cb = compressedBeans.get(position);
			if (cb != null) {
			    holder.pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
			    holder.pic.setImageURI(Uri.fromFile(new File(cb.path)));
			}
			
			return convertView;
		}
	}

}
