/*
 * Shows shared text in an editor with controls for font size, alignment, typeface and auto-print,
 * and prints it through BasePrintActivity. onCreate restores these settings from app.prefs and
 * wires the listeners. It then fills sharedText and the editor from EXTRA_TEXT, or from a file
 * behind EXTRA_STREAM or the intent's data URI, refusing paths inside the app data directory.
 * setupPrinter renders sharedText into a white bitmap as wide as the printer and sends it, or the
 * raw text bytes, according to the inherited connectionType and printerType. When the AP
 * preference is set, onCreate ends by calling initPrinter and then startPrint.
 */
package com.selneno.escposprintservice;

import app.printui.BasePrintActivity;
import app.printui.ShowMessageRunnable;

import app.callbacks.CheckedChangeListener;
import app.callbacks.FontSizeListener;
import app.callbacks.SettingsSpinnerListener;
import app.callbacks.TextClickListener;
import app.callbacks.TouchHandler;

import debug.DebugLog;

import util.FileUtils;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import text.TextBuilder;

public class IntentTextHandler extends BasePrintActivity {
    public EditText textInput;
    public String sharedText = "";

    /**
     * Overwritten in onCreate from the FS preference (default 26); setupPrinter clamps it to the
     * range 16 to 38.
     */
    public int fontSize = 24;
    /**
     * Read from the AL preference (default 1): 0 aligns normal, 1 centres, and any other value
     * aligns opposite.
     */
    public int alignmentIndex = 0;
    public Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * Read from the TFF preference: 1 is sans serif, 2 is serif, and 0 or any other value is
     * monospace.
     */
    public int typefaceIndex = 0;

    public boolean autoPrint;

    public static final int UNUSED_FLAG = 0;
    public TextView infoView;

    public IntentTextHandler() {
        super(1);
    }

    /**
     * Renders sharedText with the chosen typeface, size, width and alignment, then sends it
     * according to connectionType and printerType. A TEXT_SHARE event is logged at the end.
     */
    @Override
    public final void setupPrinter() {
        // The progress message goes through ShowMessageRunnable mode 0 and is posted to the UI
        // thread through the inherited activity reference.
        String progressMessage = getString(R.string.printing_in_progress);
        ShowMessageRunnable msg = new ShowMessageRunnable(this, progressMessage, 0);
        activity.runOnUiThread(msg);

        // The layout text comes from TextBuilder.join of sharedText and three newlines; the same
        // string is also what printerType 0 sends as bytes.
        String textToPrint = TextBuilder.join(new StringBuilder(), this.sharedText, "\n\n\n");
        Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);

        switch(this.typefaceIndex) {
            case 1:
                tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                break;
            case 2:
                tf = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
                break;
        }

        // Render the text into a bitmap as wide as the printer, font size clamped to 16..38
        Layout.Alignment textAlignment = this.alignment;
        int textSize = this.fontSize;
        int bitmapWidth = this.app.getPrinterWidth();
        // Examples: 12 becomes 16, 40 becomes 38, and 26 is left unchanged.
        if (textSize < 16) {
            textSize = 16;
        }
        if (textSize >= 38) {
            textSize = 38;
        }

        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(false);
        paint.setUnderlineText(false);
        paint.setTypeface(tf);

        // Lines wrap at the printer width in pixels, so the layout height, and with it the bitmap
        // height, grows with the number of wrapped lines. The spacing adds 1 pixel with multiplier
        // 1.0, and includePad keeps font padding at top and bottom.
        StaticLayout layout = StaticLayout.Builder.obtain(textToPrint, 0, textToPrint.length(), paint, bitmapWidth)
                .setAlignment(textAlignment)
                .setLineSpacing(1.0f, 1.0f)
                .setIncludePad(true)
                .build();

        // The bitmap is filled white before drawing, so unpainted pixels print as white rather
        // than transparent.
        Bitmap sharedTextBitmap = Bitmap.createBitmap(bitmapWidth, layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sharedTextBitmap);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);

        if (sharedTextBitmap.getWidth() > 0 && sharedTextBitmap.getHeight() > 0) {
            switch (this.connectionType) {
                case 0:
                    switch (this.printerType){
                        case 0:
                            // printerType 0 sends the text bytes in the platform default charset. The
                            // rendered bitmap is unused in this branch.
                            final byte[] commandEscPos = textToPrint.getBytes();
                            this.printerController.writeChunked(commandEscPos);
                            break;
                        case 3:
                            this.printerController.printBitmapColumns(sharedTextBitmap, 1);
                            break;
                        case 1:
                            // With OPA off, the image goes through printImage; with OPA on, the
                            // OLP setting chooses line-by-line or raster output.
                            if (!this.app.isOpaEnabled()) {
                                this.printerController.printImage(sharedTextBitmap, 1);
                            } else {
                                if(this.app.isOlpEnabled()) {
                                    this.printerController.printBitmapLines(sharedTextBitmap, 1);
                                } else {
                                    this.printerController.printRaster(sharedTextBitmap, 1);
                                }
                            }
                            break;
                        case 2:
                            // printerType 2 sends the bitmap twice: first through the legacy path,
                            // then as columns.
                            this.printerController.printBitmapLegacy(sharedTextBitmap, 1);
                            this.printerController.printBitmapColumns(sharedTextBitmap, 1);
                            break;
                        case 4:
                            this.printerController.printBitmapEsc(sharedTextBitmap, 1);
                            break;
                    }

                    // The feed runs after every printerType, including values that matched no case.
                    this.printerController.feedLines(this.app.getLinesFeedBeforeCut());

                    break;
                case 1:
                    // connectionType 1 prints on the built-in printer instead.
                    this.statusHelper.printBitmap(sharedTextBitmap);
                    this.statusHelper.feedLines(this.app.getLinesFeedBeforeCut());
                    break;
            }

            // recycle() frees the pixel memory once, whatever the connectionType. The bitmap must
            // not be used afterwards.
            sharedTextBitmap.recycle();
        }

        // The TEXT_SHARE event is logged even when the bitmap was empty and nothing was sent.
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TEXT_SHARE");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.text_print);
        // DebugLog.enabled is static, so this turns logging off for all DebugLog callers.
        DebugLog.enabled = false;
        DebugLog.newLine();

        setupActivity();

        textInput = (EditText) findViewById(R.id.text_input);

        infoView = (TextView) findViewById(R.id.info);

        bindViews();

        this.actionButton = (Button) findViewById(R.id.print_button);
        // The print button uses TextClickListener mode 0 and the demo button mode 1; the alignment
        // buttons below use modes 2, 3 and 4 for left, centre and right.
        actionButton.setOnClickListener(new TextClickListener(this, 0));

        Button demoButton = (Button) findViewById(R.id.print_demo);
        demoButton.setOnClickListener(new TextClickListener(this, 1));

        CheckBox autoPrintCheck = (CheckBox) findViewById(R.id.auto_print);
        // The checkbox shows the AP preference; CheckedChangeListener mode 1 handles changes.
        autoPrintCheck.setChecked(app.prefs.getBoolean("AP", false));
        autoPrintCheck.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));

        // The seek bar stores size minus 16, so the default 26 shows as progress 10 and progress 0
        // means 16 pt.
        fontSize = app.prefs.getInt("FS", 26);
        TextView fontSizeLabel = (TextView)findViewById(R.id.fontSize_textview);
        fontSizeLabel.setText(String.format(Locale.getDefault(), "%d pt", fontSize));
        SeekBar fontSizeBar = (SeekBar) findViewById(R.id.seekBar);
        fontSizeBar.setProgress(fontSize - 16);
        fontSizeBar.setOnSeekBarChangeListener(new FontSizeListener(this, fontSizeLabel));

        this.alignmentIndex = app.prefs.getInt("AL", 1);

        switch (this.alignmentIndex) {
            case 0:
                this.alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case 1:
                this.alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            default:
                this.alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }

        Button fontLeft = (Button) findViewById(R.id.font_left);
        Button fontCenter = (Button) findViewById(R.id.font_center);
        Button fontRight = (Button) findViewById(R.id.font_right);

        fontLeft.setOnClickListener(new TextClickListener(this, 2));
        fontCenter.setOnClickListener(new TextClickListener(this, 3));
        fontRight.setOnClickListener(new TextClickListener(this, 4));

        this.typefaceIndex = app.prefs.getInt("TFF", 0);

        Spinner fontSpinner = (Spinner) findViewById(R.id.fontType);
        fontSpinner.setTag("a");
        // The selection is set before the listener is attached, and with animation off.
        fontSpinner.setSelection(this.typefaceIndex, false);
        fontSpinner.setOnItemSelectedListener(new SettingsSpinnerListener(this, fontSpinner, 6));

        View mainView = (View) findViewById(R.id.main);
        // TouchHandler mode 0 covers the main view and mode 1 the text input.
        mainView.setOnTouchListener(new TouchHandler(0, this));

        textInput.setOnTouchListener(new TouchHandler(1, this));

        DebugLog.newLine();

        Intent intent = getIntent();

        String action = intent.getAction();
        String type = intent.getType();

        DebugLog.log("Action : " + action);
        DebugLog.log("Type   : " + type);

        // With a null action, only a log line is written; the editor stays as the layout left it.
        if(action == null) {
            DebugLog.log(" INTENT NULL ???");
        } else if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_VIEW)) {
            // getStringExtra returns null when EXTRA_TEXT is absent, which switches to the URI
            // path below.
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

            DebugLog.log("sharedText : " + sharedText);

            if (sharedText != null) {
                this.textInput.setText(sharedText);
            } else {
                // EXTRA_STREAM takes priority; the intent's data URI is used only when no stream
                // URI was sent.
                Uri contentUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (contentUri == null) {
                    contentUri = intent.getData();
                }

                if (contentUri != null) {
                    DebugLog.log("URI : " + contentUri);

                    BufferedReader reader = null;

                    String foundPath = FileUtils.getPath(this, contentUri);

                    // Files inside this app's data directory are refused, and string R.string.text_unreadable_file is
                    // shown instead. The check covers the resolved path and, for file: URIs, the
                    // raw path as well.
                    if (foundPath == null || foundPath.isEmpty()
                            || isAppDataPath(foundPath)
                            || ("file".equalsIgnoreCase(contentUri.getScheme()) && isAppDataPath(contentUri.getPath()))) {
                        this.textInput.setText(R.string.text_unreadable_file);
                    } else {
                        DebugLog.log("get Shared File : " + foundPath);
                        // sharedText is reset first, so a read that fails partway leaves it empty
                        // rather than holding a half-read or earlier value.
                        sharedText = "";

                        try {
                            if (foundPath.contains("content://")) {
                                ContentResolver contentResolver = getContentResolver();

                                InputStream inputStream = contentResolver.openInputStream(contentUri);

                                DebugLog.newLine();

                                reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                                StringBuilder stringBuilder = new StringBuilder();
                                String line;

                                // readLine strips each line terminator and every line gets "\n"
                                // back, so "a\r\nb" becomes "a\nb\n".
                                while ((line = reader.readLine()) != null) {
                                    stringBuilder.append(line).append("\n");
                                }

                                reader.close();
                                sharedText = stringBuilder.toString();
                            } else {
                                sharedText = FileUtils.readTextFile(foundPath);
                            }

                            DebugLog.log(sharedText);
                            this.textInput.setText(sharedText);
                        } catch (Exception e) {
                            // Any exception from either reading branch shows the unreadable-file
                            // text; sharedText stays empty.
                            this.textInput.setText(R.string.text_unreadable_file);
                            DebugLog.error(e);
                        } finally {
                            // A read error closes the reader, and the stream under it, too.
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    }
                } else {
                    this.textInput.setText(R.string.text_unreadable_file);
                    DebugLog.log("URI : NULL !!!");
                }
            }
        } else {
            DebugLog.log("Action : " + action);
            DebugLog.log("Type   : " + type);

            // Other actions put the action and MIME type into the editor, while sharedText keeps
            // its initial empty value.
            this.textInput.setText("Action : " + action + "\nType : " + type);
        }

        // The AP preference is read again here; initPrinter must run before startPrint.
        if (this.app.prefs.getBoolean("AP", false)) {
            initPrinter();
            startPrint();
        }
    }

    /**
     * Reports whether a path lies in or under the app's data directory. Both paths are
     * canonicalised first, which resolves ".." segments and symbolic links before comparing. The
     * separator suffix stops a sibling directory from matching: with dataDir /data/user/0/com.a,
     * the path /data/user/0/com.ab/f is outside, while /data/user/0/com.a/f is inside.
     */
    private boolean isAppDataPath(String path) {
        // A null path counts as outside; the caller checks foundPath for null separately, and this
        // branch handles a file URI with no path.
        if (path == null) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // When canonicalisation fails, the path is treated as inside, so the caller refuses
            // it.
            return true;
        }
    }
}
