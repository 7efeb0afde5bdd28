/*
 * Shows the signed-in user's profile tab: head portrait, nickname, coin score and count of
 * unfinished missions, with rows that open other screens and a title-bar button that opens the
 * message list. Score and missions are fetched through the shared web service with this fragment
 * as the callback, and onComplete fills the view. Tapping the head opens a bottom popup for camera
 * or gallery. A camera shot first goes through the crop screen. Each chosen image is then decoded
 * at reduced size, rotated by its EXIF orientation, scaled down, written as PNG to
 * Utils.tempHeadPath and uploaded. On success a second request stores the returned relative path
 * on the profile; url is set by the upload reply and read when that second reply arrives.
 */
package com.rentaren.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.BuyAttentionActivity;
import com.rentaren.beacon.CommentActivity;
import com.rentaren.beacon.CostomProgressDialog;
import com.rentaren.beacon.CreateCheckCodeActivity;
import com.rentaren.beacon.CutImageActivity;
import com.rentaren.beacon.MessageListActivity;
import com.rentaren.beacon.MyToast;
import com.rentaren.beacon.PersonalActivity;
import com.rentaren.beacon.PlayActivity;
import com.rentaren.beacon.R;
import com.rentaren.beacon.SettingInfoActivity;
import com.rentaren.beacon.UpdateInfoActivity;
import com.rentaren.beacon.Utils;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.utils.ImageManager2;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentUser extends BaseFragment implements CommonListener, ITabButtonOnClickListener {
    private RelativeLayout layoutCheckCode, layoutCollect, layoutActivity, layoutPersonal, layoutSetting, layoutComment;
    private TextView mTextNickName, mTextCoin, mTextTake;
    private ImageView mImgHead;
    /**
     * Dimming layer faded in while the photo popup is open and faded out when the popup is
     * dismissed.
     */
    private LinearLayout maskLayout;
    View view;

    private int screenWidth = 0;
    private int screenHeight = 0;

    View mPopupWindow;
    Button mBtnTakePhoto, mBtnFromFile, mBtnCancel;
    /**
     * Rebuilt on each head tap by PopupMenuView; mMenuOnClickListener dismisses it before acting,
     * which in turn hides the mask.
     */
    PopupWindow pw;
    final static public int NONE = 0;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: PHOTOHRAPH
     * for the camera, PHOTOZOOM for the gallery pick, PHOTORESOULT for the crop screen.
     */
    final static public int PHOTOHRAPH = 1;
    final static public int PHOTOZOOM = 2;
    final static public int PHOTORESOULT = 3;
    final static public String IMAGE_UNSPECIFIED = "image/*";


    String dir = "/mnt/sdcard/beacon";
    /**
     * Absolute address of the uploaded head from the CmdUploadImg reply, kept for the
     * CmdUpdateUserInfo reply, which shows it and saves it on the user info.
     */
    String url;
    /**
     * File name under the external storage root that is given to the camera as its output.
     */
    String temp = "temp.jpg";
    int total = 0;
    /**
     * Number of unfinished missions; -1 means not yet loaded, and onResume requests the score only
     * while it is still -1.
     */
    int take = -1;

    /**
     * Shown by upload before the file is sent and dismissed at the end of every onComplete and
     * onError.
     */
    CostomProgressDialog mCostomProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.my_view, container, false);
        mImgHead = (ImageView) view.findViewById(R.id.imgHeadPortrait);
        mTextNickName = (TextView) view.findViewById(R.id.textNickName);
        mTextCoin = (TextView) view.findViewById(R.id.textCoin);
        mTextTake = (TextView) view.findViewById(R.id.textTake);
        maskLayout = (LinearLayout) view.findViewById(R.id.maskLayout);

        layoutCollect = (RelativeLayout) view.findViewById(R.id.layoutCollect);
        layoutActivity = (RelativeLayout) view.findViewById(R.id.layoutActivities);
        layoutPersonal = (RelativeLayout) view.findViewById(R.id.layoutPersonal);
        layoutSetting = (RelativeLayout) view.findViewById(R.id.layoutSetting);
        layoutComment = (RelativeLayout) view.findViewById(R.id.layoutComment);
        layoutCheckCode = (RelativeLayout) view.findViewById(R.id.layoutCheckCode);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mActivity is set here, and every listener, the progress dialog and upload use it, so the
        // dialog is created only after it.
        mActivity = getActivity();
        // Configures the shared title bar: the left button is hidden, the right button shows the
        // message icon, and this fragment receives its clicks through ITabButtonOnClickListener.
        mTabView.mTvTitle.setText(R.string.text_my);
        mTabView.mImgLeft.setVisibility(View.GONE);
        mTabView.mImgRight.setVisibility(View.VISIBLE);
        mTabView.mImgRight.setImageResource(R.drawable.icon_rect_message);
        mTabView.setmITabButtonOnClickListener(this);
        mImgHead.setOnClickListener(mOnClickListener);
        mTextNickName.setOnClickListener(mOnClickListener);
        layoutCollect.setOnClickListener(mLayoutOnClickListener);
        layoutActivity.setOnClickListener(mLayoutOnClickListener);
        layoutPersonal.setOnClickListener(mLayoutOnClickListener);
        layoutSetting.setOnClickListener(mLayoutOnClickListener);
        layoutComment.setOnClickListener(mLayoutOnClickListener);
        layoutCheckCode.setOnClickListener(mLayoutOnClickListener);
        mCostomProgressDialog = new CostomProgressDialog(mActivity);

    }

    private void loadData() {
        // The request takes the user id and then a Utils.getHttpCode value; the reply comes back
        // to onComplete under Utils.CmdMyScore.
        String[] arrData = {mApplication.mUserInfo.getStrId(), Utils.getHttpCode()};
        BeaconApplication.mWebService.getJson(Utils.CmdMyScore, arrData, this);
    }


    /**
     * Handles the nickname, which opens UpdateInfoActivity with type 0 and the nick-name title,
     * and the head portrait, which logs an analytics event, opens the photo popup and fades in the
     * mask.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textNickName:
                    MobclickAgent.onEvent(mActivity,"infocenter_editnickname");
                    Intent intent = new Intent(mActivity, UpdateInfoActivity.class);
                    intent.putExtra("type", 0);
                    intent.putExtra("title", mActivity.getString(R.string.text_modify_nick_name));
                        Utils.startActivity(mActivity,intent,false,false);
                    break;
                case R.id.imgHeadPortrait:
                    MobclickAgent.onEvent(mActivity,"infocenter_edituserimage");
                    // The popup is shown before the mask fades in; dismissing it by any route
                    // fires its dismiss listener, which fades the mask out again.
                    PopupMenuView();
                    showMask(true);
                    break;
                default:
                    break;
            }
        }
    };
    private OnClickListener mMenuOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismissing first means the Cancel button, which has no case below, still closes the
            // menu and hides the mask.
            pw.dismiss();
            switch (v.getId()) {
                case R.id.btnTakePhoto:
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full-size picture to temp under the external storage
                    // root rather than returning a thumbnail in the result intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment
                                    .getExternalStorageDirectory(), temp)));
                    startActivityForResult(intent, PHOTOHRAPH);
                    break;
                case R.id.btnFromFile:
                    // The gallery pick returns a content URI in the result data; onActivityResult
                    // resolves it to a file path through MediaStore.
                    Intent getAlbum = new Intent(Intent.ACTION_PICK, null);
                    getAlbum.setDataAndType(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");
                    startActivityForResult(getAlbum, PHOTOZOOM);
                    break;
            }
        }
    };
    /**
     * Each row logs its analytics event and starts its screen through Utils.startActivity; the
     * check-code row logs no event.
     */
    private OnClickListener mLayoutOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mActivity, UpdateInfoActivity.class);
            switch (v.getId()) {
                case R.id.layoutCheckCode:
                    Utils.startActivity(mActivity,CreateCheckCodeActivity.class,false,false);
                    break;
                case R.id.layoutCollect:
                    MobclickAgent.onEvent(mActivity,"infocenter_myattention");
                    Utils.startActivity(mActivity,BuyAttentionActivity.class,false,false);
                    break;
                case R.id.layoutActivities:
                    MobclickAgent.onEvent(mActivity,"infocenter_myactivity");
                    Utils.startActivity(mActivity,PlayActivity.class,false,false);
                    break;
                case R.id.layoutComment:
                    MobclickAgent.onEvent(mActivity,"infocenter_commentinfo");
                    Utils.startActivity(mActivity,CommentActivity.class,false,false);
                    break;
                case R.id.layoutPersonal:
                    MobclickAgent.onEvent(mActivity,"infocenter_personalinfo");
                    Utils.startActivity(mActivity,PersonalActivity.class,false,false);
                    break;
                case R.id.layoutSetting:
                    MobclickAgent.onEvent(mActivity,"infocenter_setting");
                    Utils.startActivity(mActivity,SettingInfoActivity.class,false,false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Both directions run a 500 ms fade with fillAfter so the final alpha holds; visibility
     * changes at once, in the same call that starts the fade.
     */
    private void showMask(boolean isShow) {
        if (isShow) {
            AlphaAnimation mShowAnimation = new AlphaAnimation(0, 1);
            mShowAnimation.setDuration(500);
            mShowAnimation.setFillAfter(true);
            maskLayout.startAnimation(mShowAnimation);
            maskLayout.setVisibility(View.VISIBLE);
        } else {
            AlphaAnimation mHideAnimation = new AlphaAnimation(1, 0);
            mHideAnimation.setDuration(500);
            mHideAnimation.setFillAfter(true);
            maskLayout.startAnimation(mHideAnimation);
            maskLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh popup from menu_view on every call, wires all three buttons to
     * mMenuOnClickListener, and shows it full width at the bottom left of the window.
     */
    public void PopupMenuView() {
        mPopupWindow = mActivity.getLayoutInflater().inflate(R.layout.menu_view, null);
        mBtnTakePhoto = (Button) mPopupWindow.findViewById(R.id.btnTakePhoto);
        mBtnFromFile = (Button) mPopupWindow.findViewById(R.id.btnFromFile);
        mBtnCancel = (Button) mPopupWindow.findViewById(R.id.btnCancel);
        mBtnTakePhoto.setOnClickListener(mMenuOnClickListener);
        mBtnFromFile.setOnClickListener(mMenuOnClickListener);
        mBtnCancel.setOnClickListener(mMenuOnClickListener);
        pw = new PopupWindow(mPopupWindow, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable plus focusable and outside-touchable lets a tap outside the popup
        // or the back key close it, and either route passes through the dismiss listener.
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setFocusable(true);

        pw.setTouchable(true);
        pw.setOutsideTouchable(true);
        pw.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                showMask(false);
            }
        });
        pw.setAnimationStyle(R.style.popmenu_anim_style);
        pw.showAtLocation(mPopupWindow, Gravity.BOTTOM | Gravity.LEFT, 0, 0);

    }

    @Override
    public void onError(String cmd, String message) {
        MyToast.showText(message);
        mCostomProgressDialog.dismissProgressDialog();
    }

    @Override
    public void onComplete(String cmd, String result) {
        BeaconLog.i(Utils.TAG, "result = " + result);
        try {
            JSONObject root = new JSONObject(result);
            if (cmd.equals(Utils.CmdUploadImg)) {
                // getString throws when url, state or relativePath is absent, which sends the
                // reply to the catch block and its cleanup.
                url = root.getString("url");
                String state = root.getString("state");
                String relativePath = root.getString("relativePath");
                if (state.equals("SUCCESS")) {
                    // The update request carries one field pair as its first element, so a
                    // relativePath of x/y.png becomes heads_path|x/y.png, followed by the http
                    // code and the user id; its reply returns here as CmdUpdateUserInfo.
                    String[] arrData = {"", Utils.getHttpCode(), mApplication.mUserInfo.getStrId()};
                    arrData[0] = "heads_path|" + relativePath;
                    BeaconApplication.mWebService.getJson(Utils.CmdUpdateUserInfo, arrData, this);
                } else {
                    // On any state other than SUCCESS the local temp head is removed and no
                    // profile update is sent.
                    File file = new File(Utils.tempHeadPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    MyToast.showText(R.string.text_cut_img_fail);
                }
            } else if (cmd.equals(Utils.CmdUpdateUserInfo)) {
                JSONObject resultObj = root.optJSONObject("result");
                boolean isSuccess = resultObj.getBoolean("success");
                String message = resultObj.getString("message");
                if (isSuccess) {
                    // Only after the server accepted the new path is the temp image copied to
                    // Utils.headPath and the head view and user info switched to url.
                    Utils.copy(Utils.tempHeadPath, Utils.headPath);
                    ImageManager2.from(mActivity).displayImage(
                            mImgHead, url, -1, true);
                    mApplication.mUserInfo.setHeadPath(url);
                    MyToast.showText(message);
                    // getInt throws when increment is absent, sending control to the catch block;
                    // a positive value is shown as a coin-award toast.
                    int increment = resultObj.getInt("increment");
                    if (increment > 0) {
                        MyToast.showCustomToast(mActivity, getString(R.string.text_add_coin, increment));
                    }

                } else {
                    MyToast.showText(R.string.text_cut_img_fail);
                }
                // The temp file is deleted on both outcomes; on success it has already been
                // copied.
                File file = new File(Utils.tempHeadPath);
                if (file.exists()) {
                    file.delete();
                }

            } else if (cmd.equals(Utils.CmdMyScore)) {


                JSONObject resultObj = root.optJSONObject("result");
                // The score reply is read with opt methods, so a missing success reads as false
                // and a missing message as empty; only a missing result object throws.
                Boolean isSuccess = resultObj.optBoolean("success");
                String message = resultObj.optString("message");
                if (isSuccess) {
                    JSONObject objData = resultObj.optJSONObject("data");
                    int score = objData.optInt("total_score");
                    mApplication.mUserInfo.setScore(score);
                    JSONArray objArray = objData.optJSONArray("missions");
                    // take is reset and recounted only when missions is present; without it take
                    // keeps its value, and if that is -1 the next onResume requests again.
                    // Example: missions with is_finished 1, 0, 0 give take 2.
                    if (objArray != null) {
                        take = 0;
                        for (int i = 0; i < objArray.length(); i++) {
                            JSONObject objTask = objArray.getJSONObject(i);
                            // Any is_finished value other than 1 counts as unfinished; a missing
                            // is_finished throws.
                            boolean finish = (objTask.getInt("is_finished") == 1);
                            if (!finish) {
                                take++;
                            }
                        }
                    }
                }
                // showData runs even when success is false, repainting the stored score and take.
                showData();

            }
        } catch (Exception e) {
            if (cmd.equals(Utils.CmdUploadImg) || cmd.equals(Utils.CmdUpdateUserInfo)) {
                BeaconLog.i(Utils.TAG, "cmd=" + cmd + ",exception=" + e.toString());
                File file = new File(Utils.tempHeadPath);
                if (file.exists()) {
                    file.delete();
                }
                MyToast.showText(R.string.text_cut_img_fail);
            }
        }
        mCostomProgressDialog.dismissProgressDialog();
    }

    private void showData() {
        // Yellow number followed by white label text; a score of 120 renders a yellow 120 before
        // the coin label.
        mTextCoin.setText(Html.fromHtml("<font color=\"#f0e800\">" + mApplication.mUserInfo.getScore() + "</font>"
                + "<font color=\"#ffffff\">" + getString(R.string.text_coin_all) + "</font>"));
        mTextTake.setText(Html.fromHtml("<font color=\"#f0e800\">" + take + "</font>"
                + "<font color=\"#ffffff\">" + getString(R.string.text_take_no_finish) + "</font>"));
    }

    @SuppressWarnings("deprecation")
    private Bitmap getBitmapFromPath(String path) {
        Bitmap bmp = null;
        try {
            //显示图片时抽取缩略值
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 1;
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opt);
            //如果图像窄于手机屏幕，则显示图像本身，否则缩放图像
            if (opt.outWidth < Utils.getScreen(mActivity)[0]) {
                opt.inSampleSize = 1;
            } else {
                opt.inSampleSize = opt.outWidth / Utils.getScreen(mActivity)[0] + 1;
            }
            // These flags let the system reclaim pixel memory on older Android versions and are
            // ignored on newer ones.
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            //需要抽取缩略值
            opt.inJustDecodeBounds = false;
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BeaconLog.i(Utils.TAG, "siz=" + opt.inSampleSize);
            bmp = BitmapFactory.decodeFile(path, opt);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return bmp;
    }

    /**
     * Turns the image at path into a small PNG head, writes it over Utils.tempHeadPath and uploads
     * it with this fragment as callback, so the outcome continues in onComplete.
     */
    private void upload(String path) {
        Bitmap bitmap = getBitmapFromPath(path);
        if (bitmap == null) {
            MyToast.showText(R.string.text_cut_img_fail);
            return;
        }
        // exif starts at 0, so an unreadable file or a missing tag means no rotation; flipped and
        // transposed orientations are not in the switch and also give 0.
        int exif = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // 读取图片中相机方向信息
            exif = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int degree = 0;
        switch (exif) {
            case ExifInterface.ORIENTATION_NORMAL:
                degree = 0; // 不旋转
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }


        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.i("bit", "width =" + width + ",height=" + height);

        // Both target sides use the same Utils.getWidth value for 144, giving a square target.
        // Example: a 720 x 540 bitmap with a 288 target gives scaleWidth 0.4 and scaleHeight about
        // 0.533, so the output is 288 x 288; a side already below the target keeps factor 1, so it
        // is never enlarged.
        int newWidth = Utils.getWidth(mActivity, 144);
        int newHeight = Utils.getWidth(mActivity, 144);
        Log.i("bit", "newHeight =" + newHeight + ",newWidth=" + newWidth);

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        if (newWidth > width) {
            scaleWidth = 1;
        }

        if (newHeight > height) {
            scaleHeight = 1;
        }

        Log.i("bit", "scaleWidth =" + scaleWidth + ",scaleHeight=" + scaleHeight);

        Matrix matrix = new Matrix();
        // setRotate replaces the matrix contents, so it must come before preScale; a degree of 0
        // leaves the identity.
        if (degree > 0) {
            matrix.setRotate(degree);
        }
        // The scale is applied to the source before the rotation, so each factor keeps to its side.
        matrix.preScale(scaleWidth, scaleHeight);
        // createBitmap applies the matrix to the whole source with filtering; for a 90 or 270
        // degree rotation the output width and height swap.
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        Log.i("bit", "bWidth =" + newbmp.getWidth() + ",bHeight=" + newbmp.getHeight());
        File file = new File(Utils.tempHeadPath);
        Log.d(Utils.TAG, "file name() " + file.getAbsolutePath());
        try {
            OutputStream outStream = new FileOutputStream(file);
            // Shown only after the output stream opened, so the FileNotFoundException path below
            // never leaves the dialog on screen.
            mCostomProgressDialog.showProgressDialog();
            // PNG is lossless, so the quality argument of 100 has no effect.
            newbmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            // uploadHead is given the written file; its reply arrives in onComplete as
            // Utils.CmdUploadImg.
            BeaconApplication.mWebService.uploadHead(Utils.CmdUploadImg, file, this);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            MyToast.showText(R.string.text_cut_img_fail);
            if (file.exists()) {
                file.delete();
            }
            Log.d(Utils.TAG, "FileNotFoundException");
        }

    }


    /**
     * Opens CutImageActivity with the source path; its result returns as PHOTORESOULT with the
     * cropped path in the path extra.
     */
    public void startPhotoZoom(String path) {
        Intent intent = new Intent(mActivity, CutImageActivity.class);
        intent.putExtra("path", path);
        startActivityForResult(intent, PHOTORESOULT);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume under the same page name so each analytics page span
        // opens and closes.
        MobclickAgent.onPageEnd("Discount Page"); //统计页面
    }


    /**
     * Repaints the head from Utils.getHead as a circle, falling back to the default portrait, plus
     * nickname and coin text from the shared user info, so values changed while another screen was
     * open appear when this fragment resumes. The mission count is fetched only while take is -1.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bitmap bm = Utils.getHead();
        if (bm != null) {
            mImgHead.setImageBitmap(Utils.createCircleImage(bm));
        } else {
            mImgHead.setImageBitmap(Utils.createCircleImage(Utils.readBitMap(mActivity, R.drawable.default_portrait)));
        }
        mTextNickName.setText(mApplication.mUserInfo.getName());
        mTextCoin.setText(Html.fromHtml("<font color=\"#f0e800\">" + mApplication.mUserInfo.getScore() + "</font>"
                + "<font color=\"#ffffff\">" + getString(R.string.text_coin_all) + "</font>"));
        if (take == -1) {
            BeaconLog.i(Utils.TAG, "load take");
            loadData();
        }
        MobclickAgent.onPageStart("Discount Page");
        mTextNickName.setText(mApplication.mUserInfo.getName());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, leaving the head view as it was.
        if (resultCode == android.app.Activity.RESULT_OK) {
            String[] proj = {MediaStore.Images.Media.DATA};
            switch (requestCode) {
                case PHOTOHRAPH:
                    // The camera result carries no data here; the crop screen is given
                    // Utils.tempPath as its source.
                    startPhotoZoom(Utils.tempPath);
                    break;
                case PHOTOZOOM:
                    Uri uri = data.getData();
                    // managedQuery ties the cursor to the activity lifecycle; the DATA column
                    // gives the file path of the picked image, which is uploaded directly without
                    // the crop screen.
                    Cursor cursor = mActivity.managedQuery(uri, proj, null,
                            null, null);
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String path = cursor.getString(column_index);
                    upload(path);
                    break;
                // The crop screen returns the path of the cropped image, which is shown right away
                // in the head view and uploaded.
                case PHOTORESOULT:
                    // When data or its extras are null, nothing is shown or uploaded.
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            String url = extras.getString("path");
                            ImageManager2.from(mActivity).displayImage(
                                    mImgHead, url, -1, true);
                            upload(url);
                        }

                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onTitleClick() {

    }

    @Override
    public void onLeftTabButtonClick() {

    }

    @Override
    public void onRightTabButtonClick() {
        // Logs the message-list event, then opens MessageListActivity.
        MobclickAgent.onEvent(mActivity,"infocenter_messagelist");
        Utils.startActivity(mActivity, MessageListActivity.class, false, false);

    }
}
