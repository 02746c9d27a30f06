/*
 * Builds and shows the app's alert, progress and toast messages, most of them on top of one
 * general builder, createDialog. The title, message and icon options differ between the error
 * variants, and their click listeners cancel the dialog, finish the activity, or open another
 * screen by an explicit class name. Most show methods wrap the work in a catch-all, so a failure
 * to build or show leaves no dialog and no error for the caller. Exceptions thrown later inside a
 * click listener fall outside those catch blocks. showStatusDialog hands back the dialog it opened
 * so the caller can close it later through cancel.
 */
package com.mobile.udrove.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.mobile.udrove.u.R;
import com.mobile.udrove.u.uDroveParentActivity;
import com.mobile.udrove.u.uDroveSplashActivity;

import java.util.StringTokenizer;

/**
 * @description Represents UI Util Class Methods
 */
public class UIUtils {

    /**
     * The hourglass drawable marks the non-progress "Please wait..." dialog built by
     * showStatusDialog.
     */
    public static final int ICON_HOUR_GLASS = R.drawable.hourglass;


    public static AlertDialog createDialog(final Activity activity, String message, int icon) {
        // Passes no buttons or listener and leaves the dialog cancelable, so only back or an
        // outside tap can close it.
        return createDialog(activity, "Mandatory Fields Missing", message, icon, null, null, true);
    }

    /**
     * With bNavigateHelpWindow true the dialog offers OK and Help under the help icon; with false
     * it offers only OK under the error icon.
     */
    public static void showError(final Activity activity, String message, boolean bNavigateHelpWindow) {
        try {
            int icon = R.drawable.help;
            String[] buttons = null;

            if(bNavigateHelpWindow) {
                buttons = new String[]{"OK", "Help"};
            } else {
                buttons = new String[]{"OK"};
                icon = R.drawable.ic_error;
            }

            // Passed false for cancelable, so the user must press a button; back and outside taps
            // do not dismiss it.
            UIUtils.createDialog(activity, "Mandatory Fields Missing",
                    message, icon, buttons,new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // createDialog maps the second button to BUTTON_NEGATIVE, so this
                            // branch runs for "Help" and the else branch runs for "OK".
                            if(which ==DialogInterface.BUTTON_NEGATIVE) {
                                //navigate to help window
                                Intent openActivity = new Intent();
                                openActivity.setAction(Intent.ACTION_VIEW);
                                // Targets the help screen by literal package and class names, so
                                // renaming that activity breaks this at click time, outside the
                                // surrounding catch.
                                openActivity.setClassName("com.mobile.udrove.u", "com.mobile.udrove.HelpActivity");
                                activity.startActivity(openActivity);

                            } else {
                                // OK closes the splash activity when the dialog sits over it; on
                                // any other activity OK only closes the dialog.
                                if(activity instanceof uDroveSplashActivity) {
                                    activity.finish();
                                }
                            }

                        }
                    },false).show();
        } catch(Throwable t) {}
    }



    /**
     * Reuses the "Mandatory Fields Missing" title with a single OK button that only closes the
     * dialog.
     */
    public static void showError(final Activity activity, String message) {
        try {
            UIUtils.createDialog(activity, "Mandatory Fields Missing",
                    message, R.drawable.ic_error, new String[]{"OK"},
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                        }
                    },false).show();
        } catch(Throwable t) {}
    }
    /**
     * Matches showError(activity, message) apart from the title "uDrove Mobile".
     */
    public static void showServiceError(final Activity activity, String message) {
        try {
            UIUtils.createDialog(activity, "uDrove Mobile",
                    message, R.drawable.ic_error, new String[]{"OK"},
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                        }
                    },false).show();
        } catch(Throwable t) {}
    }

    /**
     * OK opens the sign-in screen but does not finish the current activity, so it stays on the
     * back stack.
     */
    public static void showSubscriptionChangedMessage(final Activity activity) {
        try {
            UIUtils.createDialog(activity, "uDrove Mobile",
                    "Your Subscription has been changed.Please re login.", R.drawable.ic_error, new String[]{"OK"},
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Intent openActivity = new Intent();
                            openActivity.setAction(Intent.ACTION_VIEW);
                            openActivity.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDroveSignInActivity");
                            activity.startActivity(openActivity);

                        }
                    },false).show();
        } catch(Throwable t) {}
    }

    /**
     * Built straight from AlertDialog.Builder with no title or icon and the builder's default
     * cancelable setting, so back closes it without reaching the home-screen navigation.
     */
    public static void showPersonalUseFlagEnabledPrompt(final uDroveParentActivity activity,String message) {
        try{
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog alert = builder.setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener(){

                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {

                                AppUtil.navigateToHomeScreen(activity);

                            }
                        }
                )
                .create();

        alert.show();
       } catch (Throwable t) {}
    }

    /**
     * Same prompt as showPersonalUseFlagEnabledPrompt, but OK finishes the activity instead of
     * navigating home; dismissing it with back leaves the activity open.
     */
    public static void showPersonalUseFlagEnabledPromptFinish(final uDroveParentActivity activity,String message) {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            AlertDialog alert = builder.setMessage(message)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener(){

                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {

                                    activity.finish();

                                }
                            }
                    )
                    .create();

            alert.show();
        } catch (Throwable t) {}
    }

    /**
     * OK cancels the dialog first and then finishes the activity, so the activity closes only
     * after the user acknowledges the message.
     */
    public static void showErrorExit(final Activity activity, String message) {
        try {
            UIUtils.createDialog(activity, "uDrove Mobile",
                    message, R.drawable.ic_error, new String[]{"OK"},
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            activity.finish();
                        }
                    },false).show();
        } catch(Throwable t) {}
    }

    /**
     * With bProgressDialog false this shows a cancelable, buttonless alert with the hourglass
     * icon; with true it shows a ProgressDialog. Either way it returns the shown dialog, or null
     * if building or showing threw.
     */
    public static Dialog showStatusDialog(Activity activity,boolean bProgressDialog) {
        Dialog dialog = null;
        try {
            if(!bProgressDialog) {
                dialog = UIUtils.createDialog(activity, "Mandatory Fields Missing",
                        "Please wait...", ICON_HOUR_GLASS, null, null,true);
                dialog.show();
            } else {
                // ProgressDialog.show creates and shows the dialog in one call, so this branch
                // needs no separate show().
                dialog = ProgressDialog.show(activity, "Mandatory Fields Missing", "Please wait...") ;
            }
        } catch(Throwable t) {
            dialog = null;
        }
        return dialog;
    }
    /**
     * Same as the two-argument showStatusDialog but with a caller-supplied message in place of
     * "Please wait...".
     */
    public static Dialog showStatusDialog(String message, Activity activity,boolean bProgressDialog) {
        Dialog dialog = null;
        try {
            if(!bProgressDialog) {
                dialog = UIUtils.createDialog(activity, "Mandatory Fields Missing",
                        message, ICON_HOUR_GLASS, null, null,true);
                dialog.show();
            } else {
                dialog = ProgressDialog.show(activity, "Mandatory Fields Missing", message) ;
            }
        } catch(Throwable t) {
            dialog = null;
        }
        return dialog;
    }

    /**
     * Buttons map by array position: index 0 becomes positive, 1 negative, and every later index
     * neutral. Null or empty entries are skipped but keep their slot; for example {"OK", "",
     * "Later"} yields OK as positive, no negative, and Later as neutral.
     */
    public static AlertDialog createDialog(Activity activity,String title, String message, int icon,
                                 String[] buttons, DialogInterface.OnClickListener clickListener, boolean cancelable) {

        AlertDialog alert;

        alert = new AlertDialog.Builder(activity).create();
        alert.setTitle(title);
        // Passing -1 as icon leaves the dialog without an icon.
        if(icon != -1) alert.setIcon(icon);
        alert.setMessage(message);

        if(buttons != null) {
            int length = buttons.length;
            for(int index=0;index < length;index++) {
                if(buttons[index] != null && buttons[index].length() > 0) {
                    if(index==0) {
                        // All buttons share the one clickListener, which tells them apart by its
                        // which argument (BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL).
                        alert.setButton(DialogInterface.BUTTON_POSITIVE,buttons[index], clickListener);
                    }
                    else if(index==1)  {
                        alert.setButton(DialogInterface.BUTTON_NEGATIVE,buttons[index], clickListener);
                    } else {
                        // Each later index calls setButton on the same neutral slot again, so only
                        // the last non-empty label from index 2 onward remains.
                        alert.setButton(DialogInterface.BUTTON_NEUTRAL,buttons[index], clickListener);
                    }

                }
            }
        }
        // cancelable decides whether back or a tap outside can dismiss the dialog.
        alert.setCancelable(cancelable);

        // The dialog is returned unshown; callers call show() themselves.
        return alert;
    }

    /**
     * Swallows any Throwable, including a NullPointerException for a null dialog, so callers can
     * pass showStatusDialog's possibly-null result directly.
     */
    public static void show(Dialog dialog) {
        try {
            dialog.show();
        } catch(Throwable t) {}
    }

    /**
     * Tolerates a null dialog the same way, which makes it the matching close call for
     * showStatusDialog.
     */
    public static void cancel(Dialog dialog) {

        try {
            dialog.cancel();
        } catch(Throwable t) {}
    }

    /**
     * Yes opens the DVIR-creation screen by class name and leaves the invoking activity running;
     * No cancels and finishes the invoking activity.
     */
    public static void showDVIRPrompt(final Activity invokingActivity){
        try{
            AlertDialog alert = new AlertDialog.Builder(invokingActivity)
                    .setMessage(" Would you like to create a DVIR now? ")
                    .setTitle("")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            AppUtil.navigateToScreen(invokingActivity, "com.mobile.udrove.u.uDroveDvirCreateNewActivity");
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            invokingActivity.finish();
                        }
                    }).create();
            alert.show();

        } catch (Throwable t) { }
    }

    /**
     * Same Yes/No flow as showDVIRPrompt, but Yes opens the fuel-receipt screen.
     */
    public static void showFuelReceiptPrompt(final Activity invokingActivity){
        try{
            AlertDialog alert = new AlertDialog.Builder(invokingActivity)
                    .setMessage(" Do you want to create a Fuel Receipt now? ")
                    .setTitle("")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            AppUtil.navigateToScreen(invokingActivity, "com.mobile.udrove.u.uDroveBusinessToolsFuelActivity");
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            invokingActivity.finish();
                        }
                    }).create();
            alert.show();

        } catch (Throwable t) { }
    }

    public static void showToastOnTop(final Context context,final String message){
        Toast toast= Toast.makeText(context, message, Toast.LENGTH_LONG);
        // Gravity.TOP with a y offset of 300 pixels places the long toast below the top edge
        // instead of at the bottom default.
        toast.setGravity(Gravity.TOP, 0, 300);
        toast.show();
    }

    /**
     * Splits on spaces and returns the first token; input "A B C" returns "A".
     */
    public static String getDateFromDTStamp(String dateTime){
        // Room for only three tokens, so input with four or more space-separated tokens throws
        // ArrayIndexOutOfBoundsException.
        String[] aDateTime = new String[3];

        StringTokenizer dtStrTokenizer = new StringTokenizer(dateTime, " ");
        // first token contains the date
        int counter = 0;
        while (dtStrTokenizer.hasMoreElements()) {

            aDateTime[counter] = (String) dtStrTokenizer.nextElement();
            counter++;
        }
       // For an empty or all-space string no token is stored, so this returns null.
       return  aDateTime[0];
    }
    /**
     * Shows a plain message whose Ok button only dismisses it; it has no title or icon and keeps
     * the builder's default cancelable setting.
     */
    public static void showAlertMessage(final uDroveParentActivity activity,String message) {
        try{
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog alert = builder.setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener(){

                    public void onClick(
                            DialogInterface dialog,
                            int id) {
                        dialog.dismiss();
                    }
                }
                )
                .create();

        alert.show();

        }catch (Throwable t) {}

    }
    /**
     * Unlike the other helpers, this one has no catch block, so a failure while building or
     * showing reaches the caller.
     */
    public static AlertDialog.Builder showErrorDialog(final Context ctx, final String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        // The dialog is created and shown here, so calling create() or show() again on the
        // returned builder would open a second dialog.
        builder.setMessage(message)
                .setTitle("uDrove Mobile")
                .setIcon(R.drawable.ic_error)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                    public void onClick(
                            DialogInterface dialog, int id){
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
        return builder;
    }
}
