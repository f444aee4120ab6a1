package com.talvario.drivewell.widgets;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.cropimage.CropImage;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.ProfilePhotoRequest;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.ui.abstractdrawerapp.AbstractFragment;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

//
// A handler class for dealing with profile photo editing.
//
public final class ProfilePhotoHandler
{
    public final String logTag = "ProfilePhotoHandler";

    /**
     * These request codes must differ from any others handled by the host, because
     * onActivityResult tells sources apart only by code.
     */
    private final int captureRequestCode = 22;
    /**
     * Target edge in pixels for the uploaded photo.
     */
    private final int photoSize = 500;
    private final int cropRequestCode = 199;

    String photoFileName = "profilePhoto";
    int defaultPhotoRes = R.drawable.photo_default_male;
    private Uri photoUri;
    String photoDir;
    TextView actionView;
    RoundedImageView photoView;
    AlertDialog deleteDialog;
    private ProfileObserver observer;

    AbstractFragment host;

    //
    // Creates a photo handler, which deals with photo handling.
    //
    // PARAMETERS
    //  host: a fragment which will host the code
    //
    public ProfilePhotoHandler(AbstractFragment host)
    {
        this.host = host;
        // The photo is kept in a fixed file under external storage, and camera output and crop
        // output share that path.
        this.photoDir = Environment.getExternalStorageDirectory() + File.separator + "profile" + File.separator;

        // Deletion dialogs
        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this.host.getActivity());
        deleteBuilder.setPositiveButton(R.string.delete, new DeletePhotoListener(this));
        deleteBuilder.setNegativeButton(R.string.cancel, new CancelDeleteListener(this));
        deleteBuilder.setTitle(R.string.delete_profile_picture_dialog_title);
        // The dialog is built once and reused for every delete request.
        deleteDialog = deleteBuilder.create();

        observer = new ProfileObserver(this);
    }

    //
    // Binds the photo view and the action view to this handler.
    //
    // PARAMETERS
    //  photoView: view to render photo in
    //  actionView: view to use as action to delete/upload photo
    //
    public final void bind(RoundedImageView photoView, TextView actionView)
    {
        this.photoView = photoView;
        // The photo view's click listener is set here. The action view's listener is set by
        // updateActionButton.
        this.photoView.setOnClickListener(new PhotoClickListener(this));
        this.actionView = actionView;
    }

    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // 202 must match the code used when the permission was requested. Only the first grant
        // result is checked.
        if (requestCode == 202)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                pickImageSource();
            }
            else
            {
                showToast(R.string.photo_permission_rejected_warning);
            }
        }
    }

    // Triggers the Crop Image activity with the original image and target output paths.
    private void startCrop(String imageOrigPath, String imageDestPath)
    {
        Intent cropIntent = new Intent(this.host.getActivity(), CropImage.class);
        cropIntent.putExtra("image-path", imageOrigPath);
        cropIntent.putExtra("image-save-path", imageDestPath);
        this.host.startActivityForResult(cropIntent, cropRequestCode);
    }

    // Resolves the image URI to a file path.
    private String getPathFromUri(Context context, Uri data)
    {
        // "_data" is the MediaStore column that holds a file path.
        String[] filePathColumn = {"_data"};
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(data, filePathColumn, null, null, null);
            if (cursor == null)
            {
                return "file".equals(data.getScheme()) ? data.getPath() : null;
            }

            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            // Reads the first row only.
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    // Sends a request to the phone to get image capture and picker activities.
    // The results are aggregated and a list of capture intents is populated.
    // A chooser intent is then prepared using that list and the image picker, and is then triggered.
    final void pickImageSource()
    {
        File dir = new File(this.photoDir);
        // mkdirs is called so the camera can write into photoDir.
        dir.mkdirs();
        this.photoUri = Uri.fromFile(new File(dir, this.photoFileName));

        // One capture intent is created per camera app, each sending its output to photoUri, and
        // all are offered alongside the gallery picker.
        final List<Intent> cameraIntents = new ArrayList();
        final Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");

        final List<ResolveInfo> listCam = this.host.getActivity().getPackageManager().queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam)
        {
            final String packageName = res.activityInfo.packageName;

            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra("output", photoUri);

            cameraIntents.add(intent);
        }

        Intent galleryIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        // INITIAL_INTENTS adds the camera apps beside the picker in the chooser.
        chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        this.host.startActivityForResult(chooserIntent, this.captureRequestCode);
    }

    //
    // Should be called with the results of the image source chooser and the crop activity.
    //
    // PARAMETERS
    //  requestCode: request code of the request
    //  resultCode: result code of the request.
    //  data: result data
    //
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // -1 is Activity.RESULT_OK. Cancelled or failed results are ignored.
        if (resultCode == -1)
        {
            if (requestCode == this.captureRequestCode)
            {
                // Camera apps often return no data when the output extra is set, so a missing
                // intent or URI is treated as a capture.
                boolean fromCapture = data == null || data.getData() == null || (data.getAction() != null
                        && data.getAction().equals("android.media.action.IMAGE_CAPTURE"));
                String originalImagePath = this.photoDir + this.photoFileName;
                // A capture is cropped from the fixed file. Content URIs are first copied to a
                // cache PNG; other URIs are resolved to a file path.
                String destImagePath = fromCapture ? originalImagePath : data.getDataString().startsWith("content://") ?
                        copyToTempFile(data.getDataString()) :
                        getPathFromUri(host.getActivity(), data.getData());

                if (destImagePath != null)
                {
                    // The crop always writes back to the fixed photo path.
                    startCrop(destImagePath, originalImagePath);
                }
                else
                {
                    showToast(R.string.profile_source_error);
                    CLog.e(logTag, "Unknown data uri, couldn't resolve: " + data.getDataString());
                }
            }
            else if (requestCode == cropRequestCode)
            {
                String imagePath = data.getStringExtra("image-path");
                if (imagePath == null)
                {
                    showToast(R.string.profile_photo_error);
                }
                else
                {
                    Bitmap bitmap = decodeSampled(this.photoSize, this.photoSize, imagePath);
                    if (bitmap != null)
                    {
                        updateActionButton(true);

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG ignores the quality value. The Base64 text of the bytes is what gets
                        // uploaded.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        byte[] byteArrayImage = bos.toByteArray();
                        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

                        this.host.getAppComponent().getProfileService().uploadProfilePhoto(new ProfilePhotoRequest(encodedImage), null);
                    }
                    else
                    {
                        showToast(R.string.profile_photo_error);
                    }
                }
            }
        }
    }

    //
    // Decodes the bitmap at path, scaled down to the requested size.
    //
    private Bitmap decodeSampled(int reqWidth, int reqHeight, String path)
    {
        // The full bitmap is decoded first only to read its size.
        Bitmap bm = BitmapFactory.decodeFile(path);
        int width = bm.getWidth();
        int height = bm.getHeight();
        bm.recycle();

        // The ratio uses width over reqHeight, which is the same as width over reqWidth when both
        // are photoSize.
        int orientationThing = width / reqHeight;

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inSampleSize = 1;
        options.inDensity = 1;
        options.inTargetDensity = 1;

        // Largest power of two not above the ratio
        while (options.inSampleSize * 2 <= orientationThing)
        {
            options.inSampleSize *= 2;
        }

        if (options.inSampleSize != orientationThing)
        {
            options.inTargetDensity = options.inSampleSize;
            options.inDensity = orientationThing;
        }

        int width2 = width / options.inSampleSize;
        int height2 = height / options.inSampleSize;

        // For example, 2000x1500 with request 500 gives a sample size of 4 and decodes to 500x375,
        // which needs no further scaling.
        if (width2 > reqHeight || height2 > reqWidth)
        {
            // Scale the sampled image down through the densities
            if (width2 * reqWidth > height2 * reqHeight)
            {
                options.inTargetDensity = reqHeight;
                options.inDensity = width2;
            }
            else
            {
                options.inTargetDensity = reqWidth;
                options.inDensity = height2;
            }
        }

        bm = BitmapFactory.decodeFile(path, options);
        // DENSITY_NONE keeps the result from being rescaled again when it is drawn.
        bm.setDensity(Bitmap.DENSITY_NONE);
        return bm;
    }

    //
    // Shows profile photo.
    //
    // PARAMETER
    //  path: if not null, URI of the photo to show; may be remote
    //
    public final void showPhoto(String path)
    {
        // Picasso handles both local and remote paths. Null falls back to defaultPhotoRes, and the
        // delete action is turned off.
        if (path != null)
        {
            Picasso.with(host.getActivity()).load(path).into(photoView);
            updateActionButton(true);
        }
        else
        {
            Picasso.with(host.getActivity()).load(this.defaultPhotoRes).into(photoView);
            updateActionButton(false);
        }

        this.photoView.setVisibility(View.VISIBLE);
    }

    // Changes component looks and behavior based on whether a photo is present.
    private void updateActionButton(boolean isPhotoPresent)
    {
        if (isPhotoPresent)
        {
            this.actionView.setText(R.string.profile_picture_delete);
            this.actionView.setOnClickListener(new ShowDeleteDialogListener(this));
        }
        else
        {
            this.actionView.setText(R.string.profile_picture);
            // Without a photo the action view is only a label and does nothing when tapped.
            this.actionView.setOnClickListener(null);
        }
    }

    // Copies the image referenced by the content URI to a temporary file with the same size in PNG format.
    // The resulting file path is returned, or null on failure.
    // This could take long, so it might be better to launch a dedicated thread, and notify the caller
    // of the result.
    private String copyToTempFile(String path)
    {
        String destPath = null;
        FileOutputStream fileOutputStream = null;
        try
        {
            Uri uri = Uri.parse(path);
            Bitmap bm = BitmapFactory.decodeStream(this.host.getActivity().getContentResolver().openInputStream(uri));

            // The suffix "png" has no dot. The file goes into the app cache directory.
            File destFile = File.createTempFile("profile_picture", "png", this.host.getActivity().getCacheDir());

            fileOutputStream = new FileOutputStream(destFile);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            destPath = destFile.getPath();
        }
        catch (Exception e)
        {
            // Any failure, including a stream that cannot be decoded, returns null, and the caller
            // shows an error toast.
            CLog.e(this.logTag, e.toString());
        }
        finally
        {
            try
            {
                if (fileOutputStream != null)
                {
                    fileOutputStream.close();
                }
            }
            catch (IOException e)
            {
                CLog.e(this.logTag, e.toString());
            }
        }

        return destPath;
    }

    public final void setDefaultPhoto(int resId)
    {
        this.defaultPhotoRes = resId;
    }

    //
    // Registers this controller with the event bus.
    //
    public final void register()
    {
        // register and unregister must be paired so the observer is not registered twice or left
        // behind.
        BusProvider.getBus().register(observer);
    }

    //
    // Unregisters this controller with the event bus.
    //
    public final void unregister()
    {
        BusProvider.getBus().unregister(observer);
    }

    final void showToast(int msg)
    {
        Toast.makeText(this.host.getActivity(), this.host.getString(msg), Toast.LENGTH_LONG).show();
    }
}
