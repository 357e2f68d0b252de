/*
 * User row for orders that inflates its layout into itself and offers setters for the name, age
 * badge, rating, Fresco portrait and distance. The distance is measured from the current Baidu
 * location. Other setters reveal parts the layout hides until used, such as the distance block,
 * price title, teacher name and button.
 */
package com.jalritec.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.ychmusic.R;

public class OrderUserCell extends RelativeLayout {

	public TextView nameView;
	public TextView ageView;
	public TextView distanceView;
	public RatingBar ratingBar;
	public TextView ratingText;
	public Button leftButton;
	public InstrumentedDraweeView photoView;

	public OrderUserCell(Context context) {
		this(context, null);
	}

	public OrderUserCell(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OrderUserCell(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.inflate(context, R.layout.common_orderusercell_layout, this);

		nameView = (TextView)findViewById(R.id.user_name);
        ageView = (TextView) findViewById(R.id.user_age);
        distanceView = (TextView) findViewById(R.id.distance_text);
		ratingBar = (RatingBar) findViewById(R.id.room_ratingbar);
        ratingText = (TextView) findViewById(R.id.rating_rext);
        
        leftButton = (Button) findViewById(R.id.left_button);
        photoView = (InstrumentedDraweeView) findViewById(R.id.photo);
	}
	
	public void setNickname(String nickname) {
		nameView.setText(nickname);
	}
	
	/**
	 * gender true picks the girl badge background. The padding is set again after the background,
	 * because setting a background resource can replace the view's padding.
	 */
	public void setAge(String birthday, boolean gender) {
		ageView.setBackgroundResource(gender ? R.drawable.pic_girl_hd_scale : R.drawable.pic_boy_hd_scale);
    	ageView.setText("" + DateUtil.getAge(birthday));
    	ageView.setPadding((int)getResources().getDimension(R.dimen.dp_20), 0, (int)getResources().getDimension(R.dimen.dp_4), 0);
	}
	
	/**
	 * A rating of zero or less shows the unrated label. Otherwise the label has one decimal, so
	 * 3.5 shows as "3.5星". The bar always gets the raw value.
	 */
	public void setRating(float rate) {
		if(rate <= 0) {
			ratingText.setText("未评星");
		} else {
			ratingText.setText(String.format("%.1f星", rate));
		}
		
		ratingBar.setRating(rate);
	}
	
	/**
	 * Asks for a square image the size of the photo dimension. The old controller and the view's
	 * listener are passed on, so the view keeps its instrumentation, and animated images play on
	 * their own.
	 */
	public void setPortrat(int photoId) {
		int width = (int)getResources().getDimension(R.dimen.photo_vactor_size_normal);
		Uri photoUri = Uri.parse(PFInterface.imageAttachmentUrl(photoId, new PFInterface.Size(width, width)));
		
		ImageRequest newimgRequest = ImageRequestBuilder.newBuilderWithSource(photoUri).build();
		PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(newimgRequest);
		builder.setOldController(photoView.getController());
		builder.setControllerListener(photoView.getListener());
		builder.setAutoPlayAnimations(true);
		AbstractDraweeController ctl =  builder.build();
		
		photoView.setController(ctl);
	}
	
	public void setPortraitVisiable(int visibile) {
		photoView.setVisibility(visibile);
	}
	
	/**
	 * Distances under 1000 m are cut to whole metres, so 999.9 becomes 999 m. Below 99000 they
	 * show in km with one decimal, so 12345 becomes 12.3 km. Anything larger gets the fixed
	 * over-99-km label.
	 */
	private String formatDistance(double distance) {
		String ret = null;
		
        if(distance<1000){
        	ret = String.format("距您%d米", (int)distance);
        }
        else if(distance<99000){
        	ret = String.format("距您%.1f千米", distance/1000);
        }
        else{
        	ret = "大于99千米";
        }
		
		return ret;
	}
	
	/**
	 * Any empty coordinate returns early and leaves the distance block as it was. The strings must
	 * parse as doubles, or Double.valueOf throws. LatLng takes latitude before longitude.
	 */
	public void setDistanceWithPosition(String selfLongitude, String selfLatitude) {
    	String longitude = BaiduLBSManager.getInstance().getLongitude();
		String latitude = BaiduLBSManager.getInstance().getLatitude();
		
		if(TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude ) || TextUtils.isEmpty(selfLongitude) || TextUtils.isEmpty(selfLatitude)){
			return;
		}

		double distance = DistanceUtil.getDistance(
				new LatLng(Double.valueOf(selfLatitude), Double.valueOf(selfLongitude)),
				new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)));
		
		this.distanceView.setText(this.formatDistance(distance));
		
		View distanceLayout = (View)this.findViewById(R.id.distance_layout);
		distanceLayout.setVisibility(VISIBLE);
	}
	
	/**
	 * Shows the price title; the price field's own visibility is left as it is.
	 */
	public void setCoursePrice(String coursePriceText) {
		TextView coursePriceField = (TextView)this.findViewById(R.id.price_content_cell);
		
		View coursePriceTitle = (View)this.findViewById(R.id.course_price_title);
		coursePriceTitle.setVisibility(VISIBLE);
		coursePriceField.setText(coursePriceText);
	}
	
	public void setButtonVisiable(int visable) {
		leftButton.setVisibility(visable);
	}
	
	public void setTeacherName(String teacherName) {
		TextView teacherNameField = (TextView)this.findViewById(R.id.teacher_name);
		teacherNameField.setVisibility(VISIBLE);
		teacherNameField.setText(teacherName);
	}
	
	/**
	 * The width is in pixels; the name is kept to one line and cut with an ellipsis at the end.
	 */
	public void setTeacherNameWidth(int width) {
		TextView teacherNameField = (TextView)this.findViewById(R.id.teacher_name);
		teacherNameField.setVisibility(VISIBLE);
		
		teacherNameField.setMaxWidth(width);
		teacherNameField.setSingleLine(true);
		teacherNameField.setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setButton(String buttonTitle) {
		//左侧按钮
		leftButton.setVisibility(VISIBLE);
		leftButton.setText(buttonTitle);
	}
}
