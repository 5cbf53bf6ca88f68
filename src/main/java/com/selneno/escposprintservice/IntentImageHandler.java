/*
 * Activity for one shared image. onCreate wires the editing buttons and the fit-width checkbox,
 * reads the stored alignment, then resolves the image URI and decodes it into originalBitmap.
 * Every edit works on processedBitmap: refreshOriginalPreview rebuilds it from originalBitmap and
 * the cropper result replaces it, and the preview always shows it. handlePrimaryClick hands off to
 * the inherited startPrint. A decode or permission failure posts a message runnable instead of
 * building a preview.
 */
package com.selneno.escposprintservice;

import app.printui.BasePrintActivity;

import app.callbacks.CheckedChangeListener;
import app.callbacks.ImageClickListener;
import app.callbacks.ImageMessageRunnable;

import app.printer.BitmapUtils;

import debug.DebugLog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;

import java.io.InputStream;

/**
 * Shows a shared image and prints it. Auto crop and trim, crop, revert, alignment and fit to paper
 * width change processedBitmap, which PrintTask mode 0 prints.
 */
public class IntentImageHandler extends BasePrintActivity {

    public static final int DEFAULT_FLAG = 0;

    public ImageView imagePreview;
    public Bitmap originalBitmap;
    public Bitmap processedBitmap;
    public Bitmap thumbnailBitmap;
    public boolean isProcessing = false;
    /**
     * Starts at 1 and is replaced by the stored "IAL" value in onCreate.
     */
    public int imageAlignment = 1;

    /** Crop (ImageClickListener mode 2) opens the cropper; onActivityResult takes its image. */
    public final ActivityResultLauncher<CropImageContractOptions> cropLauncher =
            new ActivityResultLauncher<CropImageContractOptions>() {
                @Override
                public void launch(CropImageContractOptions input) {
                    // Request code 1 is the only one onActivityResult accepts.
                    startActivityForResult(new CropImageContract().createIntent(IntentImageHandler.this, input), 1);
                }
            };

    public IntentImageHandler() {
        super(0);
    }

    /**
     * PrintTask mode 0 prints processedBitmap itself, so there is nothing to set up here.
     */
    @Override
    public final void setupPrinter() {
    }

    public final void handlePrimaryClick() {
        startPrint();
    }

    public final void refreshProcessedPreview() {
        imagePreview.setImageBitmap(processedBitmap);
    }

    /**
     * Starts again from the shared image, fitted to the paper width when "AFPW" is on.
     */
    public final void refreshOriginalPreview() {
        if (app.prefs.getBoolean("AFPW", false)) {
            // With AFPW on, the image is scaled to the printer width, and otherwise it keeps its
            // own size.
            processedBitmap = BitmapUtils.scaleToPrinterWidth(originalBitmap);
        } else {
            processedBitmap = Bitmap.createBitmap(originalBitmap);
        }
        imagePreview.setImageBitmap(processedBitmap);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled crop yields a null URI and leaves processedBitmap as it was.
        Uri cropped = new CropImageContract().parseResult(resultCode, data);
        if (requestCode != 1 || cropped == null) {
            return;
        }
        try (InputStream inputStream = getContentResolver().openInputStream(cropped)) {
            // Only processedBitmap is replaced, so refreshOriginalPreview still goes back to the
            // uncropped image.
            processedBitmap = BitmapFactory.decodeStream(inputStream);
            refreshProcessedPreview();
        } catch (Exception e) {
            // A failed read or decode is only logged, and the previous preview stays.
            DebugLog.error(e);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview);
        DebugLog.enabled = false;
        DebugLog.trace();

        // Both calls come from BasePrintActivity and run before app.prefs is read below.
        setupActivity();
        bindViews();

        imagePreview = findViewById(R.id.imagePreview);
        // actionButton is a field inherited from BasePrintActivity.
        actionButton = findViewById(R.id.btPrintImage);
        actionButton.setOnClickListener(new ImageClickListener(this, 0));
        findViewById(R.id.btAutoCrop).setOnClickListener(new ImageClickListener(this, 1));
        findViewById(R.id.btCrop).setOnClickListener(new ImageClickListener(this, 2));
        findViewById(R.id.btRevert).setOnClickListener(new ImageClickListener(this, 3));
        findViewById(R.id.btAlignLeft).setOnClickListener(new ImageClickListener(this, 4));
        findViewById(R.id.btAlignCenter).setOnClickListener(new ImageClickListener(this, 5));
        findViewById(R.id.btAlignRight).setOnClickListener(new ImageClickListener(this, 6));

        imageAlignment = app.prefs.getInt("IAL", 1);
        CheckBox fitWidth = findViewById(R.id.cbFitWidth);
        fitWidth.setChecked(app.prefs.getBoolean("AFPW", false));
        // CheckedChangeListener mode 0 reacts to the checkbox, which starts from the stored "AFPW"
        // flag.
        fitWidth.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));

        // ACTION_SEND carries the image in EXTRA_STREAM, and ACTION_VIEW carries it in the data.
        Intent intent = getIntent();
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            uri = intent.getData();
        }
        DebugLog.log("URI : " + uri);

        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            originalBitmap = BitmapFactory.decodeStream(inputStream);
        } catch (SecurityException e) {
            runOnUiThread(new ImageMessageRunnable(this, 1));
            return;
        } catch (Exception e) {
            DebugLog.error(e);
        }

        // A stream that does not decode as an image leaves originalBitmap null and shows message
        // 0.
        if (originalBitmap == null) {
            runOnUiThread(new ImageMessageRunnable(this, 0));
        } else {
            refreshOriginalPreview();
        }
    }
}
