/*
 * A reusable title bar that inflates common_header into itself and wires four buttons: back, home,
 * settings and logout. initHeader must be called with the hosting activity before use, because it
 * stores the activity that clicks navigate from and also inflates the buttons; until then the
 * layout is empty. Home and logout start their target with FLAG_ACTIVITY_CLEAR_TOP and finish the
 * host, while settings opens on top of it. Back finishes the host or, from the load management
 * home screen, returns to uDroveHomeActivity.
 */
package com.mobile.udrove.u;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class Header extends RelativeLayout {
	public final static String TAG = Header.class.getSimpleName();
	private Activity parentactivity;
	private ImageView status_img;
	private Button homeButton,networkStatusBtn;
	private Context activitycontext;
	
	
	
	public Header(Context context) {
        super(context);
        // Only this constructor keeps the context; the XML-inflation constructors leave
        // activitycontext null.
        activitycontext = context;
    }

    public Header(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Header(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    
    public void initHeader(Activity activity)
    {
    	parentactivity=activity;
    	inflateHeader();
    }
    /**
     * Inflate layout common_header.xml
     */
    private void inflateHeader() {
        LayoutInflater inflater 	= 	(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.common_header, this);
        onclickListener listener = new onclickListener();
    	findViewById(R.id.home_header_button).setOnClickListener(listener);
    	findViewById(R.id.settings_header_button).setOnClickListener(listener);
    	findViewById(R.id.back_header_button).setOnClickListener(listener);
    	findViewById(R.id.logout_header_button).setOnClickListener(listener);
    	
    	status_img = (ImageView) findViewById(R.id.network_status_img);
    	
    	
        
    }
    
    protected class onclickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			
			Intent openActivity = new Intent();
			
			openActivity.setAction(Intent.ACTION_VIEW);
			
			switch(v.getId())
			{
			case R.id.back_header_button:
				PackageManager packageManager = parentactivity.getPackageManager();
				try {
					// Looks up the host's registered activity name so the back button can single
					// out the load management home screen.
					ActivityInfo info = packageManager.getActivityInfo(
					        parentactivity.getComponentName(), 0);   
					
					if(info.name.equals("com.mobile.udrove.u.uDroveLoadManagementHomeActivity"))
					{
						// CLEAR_TOP brings an existing uDroveHomeActivity to the front and removes
						// the activities above it, rather than stacking a new copy.
						openActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						openActivity.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDroveHomeActivity");
						parentactivity.startActivity(openActivity);
						parentactivity.finish();
						
					}
					else{
						parentactivity.finish();
					}
					
					Log.e("app", "Activity name:"+info.name);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;	
			case R.id.home_header_button:
				// Skipped when the host is already the home screen, so pressing home there does
				// nothing.
				if (!(parentactivity instanceof uDroveHomeActivity)) {					
					openActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					openActivity.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDroveHomeActivity");
					parentactivity.startActivity(openActivity);
					parentactivity.finish();
				}
				break;
			case  R.id.settings_header_button:
				if (!(parentactivity instanceof SettingsActivity)) {
				 
					openActivity.setAction(Intent.ACTION_VIEW);
					openActivity.setClassName( "com.mobile.udrove.u" ,"com.mobile.udrove.u.SettingsActivity");
					parentactivity.startActivity(openActivity);
				}
				break;
			case R.id.logout_header_button:
				
					// If a sign-in activity is already in the task, CLEAR_TOP removes everything
					// above it; the host is finished either way.
					openActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					openActivity.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDroveSignInActivity");
					parentactivity.startActivity(openActivity);
					parentactivity.finish();
				break;	
			}
			
		}
		
	}
    
}
