/*
 * Collects a required photo and free-text remarks for one DVIR defect checkbox and stores them in
 * the shared application map under that checkbox's id. The caller passes the checkbox name and id
 * as extras. The camera button launches CameraControlNew, whose result sets imageUri and previews
 * the photo. Save refuses to proceed until imageUri is set, then builds a DVIRItemModel and
 * finishes. onCreate resets uDroveApplication.fromBackButton to false, and the two back paths set
 * it to true before finishing, so the flag tells the caller how this screen was left.
 */
package com.mobile.udrove.u;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.model.DVIRItemModel;
import com.mobile.udrove.util.AppUtil;
import com.mobile.udrove.util.UIUtils;

public class DvirSettingsActivity extends uDroveParentActivity{

	ImageView status_img;
	uDroveDataBaseAdapter dbAdapter;
	ImageView image;
	String imageUri = null;
	private static final int CAMERA_PIC_REQUEST = 1337; 
	TextView lbltxtheader;
	Integer checkboxid;
	
	String changestatustitle;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvirsettings);
		onclickListener listener = new onclickListener();
		findViewById(R.id.saveButton).setOnClickListener(listener);
		findViewById(R.id.back_header_button).setOnClickListener(listener);
		findViewById(R.id.camera_header_button).setOnClickListener(listener);
		
		status_img = (ImageView) findViewById(R.id.network_status_img);
		image = (ImageView) findViewById(R.id.imageview);
		
		dbAdapter = new uDroveDataBaseAdapter(this);    
		uDroveApplication.fromBackButton = false;
		
		lbltxtheader = (TextView)findViewById(R.id.txthead);
		changestatustitle = "Change Status to Off Duty";
		// The header text and checkbox id come from extras only when no "camefrom" extra is
		// present; otherwise the title stays "Change Status to Off Duty" and checkboxid stays
		// null.
		if(getIntent()!= null && getIntent().getExtras() != null){
			if(getIntent().getExtras().getString("camefrom") == null){
				changestatustitle = getIntent().getExtras().getString("checkboxName");
				checkboxid = getIntent().getExtras().getInt("checkboxId");
				lbltxtheader.setText(changestatustitle);
			}
				
		}
		
		
		
	}
	
	
	
	
	/**
	 * The result comes back through onActivityResult under the CAMERA_PIC_REQUEST request code.
	 */
	private void StartCamera() {
				// create Intent to take a picture and return control to the calling application
				 

				    System.gc();
					Intent intent = new Intent(this, CameraControlNew.class);
					startActivityForResult(intent, CAMERA_PIC_REQUEST);
			 
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK) {
	    			switch(requestCode)
	    			{
	    			 case CAMERA_PIC_REQUEST:
	    				  // The camera activity returns the saved photo's file name in the
	    				  // "filename" extra, and storing it here is what lets Save pass the photo
	    				  // check.
	    				  imageUri = data.getExtras().getString("filename");
	    				  
	    				  AppUtil.setImagetoView1(imageUri,image,dbAdapter);
						break; 
	    			
	    			 }
	    }
	    else if (resultCode == RESULT_CANCELED) {
	        // A cancelled capture clears any earlier photo, so Save will again report that a photo
	        // is required.
	        imageUri = null;
	    }
	}
	
	

	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		 if (keyCode == KeyEvent.KEYCODE_BACK)
		 {
			    uDroveApplication.fromBackButton = true;
		        finish();
		 }
		 else
		 {
		        result = super.onKeyDown(keyCode, event);
		 }
		 return result;
	}

	
	protected class onclickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			Intent openActivity = new Intent();
			openActivity.setAction(Intent.ACTION_VIEW);
			boolean complete = true;
			String errormsg = "";
			DVIRItemModel dvirItem = null;
			switch(v.getId())
			{
			case R.id.back_header_button:
				uDroveApplication.fromBackButton = true;
				finish();
				break;
			case R.id.camera_header_button:
				StartCamera();
				break;
			case R.id.saveButton:
				String remarks = ((EditText)findViewById(R.id.txtremarks)).getText().toString();
				// Errors are gathered one per line in errormsg and shown together before anything
				// is stored.
				if(imageUri == null)
				{
					complete = false;
					errormsg += "Photo is required"+"\n";
				}
				
				if(!complete)
				{
					UIUtils.showError(DvirSettingsActivity.this,errormsg);
					return;
				}
				if(imageUri == null)
					imageUri = "";
				dvirItem = new DVIRItemModel();
				dvirItem.setImageUri(imageUri);
				dvirItem.setRemarks(remarks);
				dvirItem.setDefectId(checkboxid);
				// The map is keyed by checkbox id, so saving the same defect again replaces its
				// earlier entry.
				uDroveApplication.hashmapdviritemmodel.put(checkboxid, dvirItem);
				finish(); 
				break;
			}
			
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
