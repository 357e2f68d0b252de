/*
 * Edits a set of certificate and teaching photos held in a PhotoCell in edit mode. Callers start
 * it through createIntent with the existing photo strings, which fill the cell only if it has no
 * attachments yet. Tapping the cell opens a camera/album picker while fewer than eight photos
 * exist. The chosen image is compressed on MusicApplication.executor under a loading dialog, then
 * added to the cell. Tapping a photo offers deletion while more than one remains. Each change
 * calls setResult with morePhotos and photoChanged, so the caller gets the list as set by the last
 * change.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.actionsheet.ActionSheet;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PhotoCell;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.io.File;

public class PFUploadCertificateActivity extends BaseActivity implements PFHeader.PFHeaderListener
{	    
    private PFHeader header;
    private String[] albums;
    
    /**
     * Request codes that onActivityResult uses to tell camera results from album results; the two
     * values must differ.
     */
    int requestCodeCamera = 0;
    int requestCodeAlbum = 1;
    /**
     * Points to image.jpg in the external storage root. It is set in onCreate, handed to the
     * camera as EXTRA_OUTPUT and read back for compression, so each capture overwrites the
     * previous file.
     */
    Uri imageUri;
    
    PhotoCell photoCell;
    public static Intent createIntent(Context context, String[] albums){
    	Intent intent = new Intent(context, PFUploadCertificateActivity.class);
    	intent.putExtra("albums", albums);
    	return intent;
    } 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_certificate);
		imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
		albums = getIntent().getStringArrayExtra("albums");
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.chatlist_header); 
		header.getmRightBtn().setVisibility(View.GONE);
		header.setDefaultTitle("其他证件、教学照片","");
		header.setListener(this);
		
		// The local variable is copied into the photoCell field, which the listeners and result
		// handlers use later.
		PhotoCell photoCell = (PhotoCell) findViewById(R.id.photocell);
		PhotoItemHolder photoItemHolder = new PhotoItemHolder();
		photoCell.setMode(PhotoCell.Mode.Edit);
		this.photoCell = photoCell;
		photoCell.setOnItemClickListener(photoItemHolder.itemClickListener);
		photoCell.setOnClickListener(photoItemHolder.clickListener);
		// The cell is seeded from the intent only when it has no attachments, so an existing list
		// is not replaced.
		if(null == photoCell.getAttachments())
		{
			photoCell.setAttachmentsWithStrngs(albums);
		}
	}

	@Override
	protected void initEvents() {

	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {

	}
	
	private void showPickerDialog() {
		Log.i("PFUploadCerticateActivity", "attachments: " + photoCell.getAttachmentsString());
        // setTheme precedes the builder so the sheet uses ActionSheetStyleIOS7. Index 0 starts the
        // camera writing to imageUri; index 1 opens an image picker on external media.
        setTheme(R.style.ActionSheetStyleIOS7);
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
                        switch (index) {
                            case 0: {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                startActivityForResult(intent, requestCodeCamera);
                                break;
                            }
                            case 1: {
                                Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);   
                                intent.setType("image/*");
                                startActivityForResult(Intent.createChooser(intent, "相册"), requestCodeAlbum);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }).show();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Cancelled or failed picks are ignored; the request code chooses the handler.
	    if(resultCode == Activity.RESULT_OK){
	    	if (requestCode == requestCodeAlbum){
	    		handleGalleryResult(data);
	    	}
	    	else if(requestCode == requestCodeCamera){
	    		handleCameraResult(data);
	    	}
	    }
	}
	
	private void handleCameraResult(Intent data){
		// The photo is read from imageUri, where EXTRA_OUTPUT told the camera to write it, not
		// from the returned intent.
		AsyncTask task =  new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
					@Override
					public void onResult(BitmapCompressTask.CompressBean bean) {
						PFUploadCertificateActivity.this.dismissLoadingDialog();
						// A null path leaves the cell and the activity result unchanged; the
						// dialog is dismissed either way.
						if(null != bean.path)
						{
							photoCell.addLocalAttachment(bean.path);
							Intent intent = new Intent();
							intent.putExtra("morePhotos", photoCell.getAttachmentsString());
							intent.putExtra("photoChanged", true);
							setResult(Activity.RESULT_OK, intent);
						}
					}
				}).executeOnExecutor(MusicApplication.executor,imageUri);
		this.putAsyncTask(task);
		// The dialog is shown right after the task is queued, and onResult dismisses it once
		// compression finishes.
		PFUploadCertificateActivity.this.showLoadingDialog("图片处理中");
		
	}
	private void handleGalleryResult(Intent data){
		String uriString = null;
		Uri uri = data.getData();  
		String[] proj = { MediaStore.Images.Media.DATA }; 
		// Resolves the picked content Uri to a file path through the MediaStore DATA column. A
		// missing cursor, row, column or path returns early, before any task or dialog starts, so
		// nothing changes.
		Cursor cursor = managedQuery(uri, proj, null, null, null);  
		if (null == cursor || !cursor.moveToFirst()) {
			return;
		}
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA); 
		if (column_index < 0) {
			return;
		}
		uriString =  cursor.getString(column_index);  
		if (null == uriString) {
			return;
		}
		// The path is wrapped as a file Uri because the compress task takes a Uri, as it does with
		// imageUri.
		Uri netUri =Uri.fromFile(new File(uriString));
		
		AsyncTask task =  new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
					@Override
					public void onResult(BitmapCompressTask.CompressBean bean) {
						PFUploadCertificateActivity.this.dismissLoadingDialog();
						if(null != bean.path)
						{
							photoCell.addLocalAttachment(bean.path);
							Intent intent = new Intent();
							intent.putExtra("morePhotos", photoCell.getAttachmentsString());
							intent.putExtra("photoChanged", true);
							setResult(Activity.RESULT_OK, intent);
						}
					}
				}).executeOnExecutor(MusicApplication.executor,netUri);
		this.putAsyncTask(task);
		PFUploadCertificateActivity.this.showLoadingDialog("图片处理中");
	}
	
	@Override
	protected void onDestroy() {
		// Switches the cell from Edit back to Normal mode before teardown.
		this.photoCell.setMode(PhotoCell.Mode.Normal);
	    super.onDestroy();
	}
	
	class PhotoItemHolder{
		
		AdapterView.OnItemClickListener  itemClickListener;
		View.OnClickListener clickListener;
		
		public PhotoItemHolder(){
			itemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position,	long id) {
					Log.i("PFUploadCerticateActivity", "click at : " + position);
					Log.i("PFUploadCerticateActivity", "size:" + photoCell.getAttachments().size());
					// Deletion is offered only when more than one photo exists, so the last photo
					// cannot be removed here. The position is final so the dialog callback can use
					// it.
					if (photoCell.getAttachments().size() > 1) {
						showAlertDialog("提示", "删除照片", new OnEnsureListener() {
							
							@Override
							public void ensure(boolean isOk) {
								if (isOk) 
								{
									photoCell.removeViewAt(position);
									Intent intent = new Intent();
									intent.putExtra("morePhotos", photoCell.getAttachmentsString());
									intent.putExtra("photoChanged", true);
									setResult(Activity.RESULT_OK, intent);
								}
							}
						});
						
						
					}
				}
				
			};
			
			clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker opens only while fewer than eight attachments exist.
					if (photoCell.getAttachments().size() < 8) 
					{
						showPickerDialog();		
					}
				} 
			};
			
		}
	}
}
