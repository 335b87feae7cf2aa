/*
 * Shows the detail page for one store book and lets the user start its download. onCreate runs a
 * fixed chain: it looks up the views, opens the shared preferences, reads the book from the
 * AVL_DNLD_TITLE extra, fills in the text, the HTML description, the cover and five preview
 * bitmaps from files under EXP_PATH, then picks the button state. A download tap stores the book
 * ID under DNLDING_TITLE, starts GeminiBookDnldService and sends the user to GeminiMain's
 * bookshelf. Meanwhile DnldProgReceiver, registered in onResume, updates the button from service
 * broadcasts. The preview bitmap fields are shared between loading and clearPreviewBmp, which
 * recycles them when the page is left.
 */
package hk.velrizo.geminiv1b;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DownloadPage extends Activity {
    
    /**
     * Target codes for goToGeminiMain, which turns them into the TGT_SCN extra "Bookshelf" or
     * "Bookstore".
     */
    final static int BOOKSHELF = 0;
    final static int BOOKSTORE = 1;
    
    /**
     * Button states for setDnldButtonStatus. The DNLD_BUTTON_STATUS value in service broadcasts is
     * passed straight to it, so a sender must use these numbers for the button to change.
     */
    final static int DOWNLOADED = 0;
    final static int DOWNLOADING = 1;
    final static int UNDOWNLOADED = 2;
    
    /**
     * Root of every file path on this page, set to the app's external files directory at the start
     * of onCreate. Being static, it is shared by all instances.
     */
    public static String EXP_PATH;
    
    TextView dnldPageHeader;
    TextView dnldPageTitle;
    TextView dnldPageSubtitle;
    TextView dnldPagePrice;
    
    ImageView dnldPageCover;
    ImageView dnldPagePreview1;
    ImageView dnldPagePreview2;
    ImageView dnldPagePreview3;
    ImageView dnldPagePreview4;
    ImageView dnldPagePreview5;
    
    WebView dnldPageDesc;
    
    Button dnldPageButton;
    
    /**
     * Private preferences opened in getGeminiPreferences. The DNLDING_TITLE key in them holds the
     * ID of the book being downloaded.
     */
    SharedPreferences geminiPref;
    
    DnldProgReceiver dnldProgReceiver;
    
    String bookTitle;
    String bookSubtitle;
    String bookPrice;
    String bookID;
    /**
     * Copy of DNLDING_TITLE taken in loadBookStatus, where empty means no download is pending.
     * downloadOnClick sets it to bookID, so a second tap on this page only shows the
     * pending-download toast.
     */
    String dnldingTitle;
    
    int bookSize;

    String bookHeaderTitle;
    
    Bitmap previewBitmap1;
    Bitmap previewBitmap2;
    Bitmap previewBitmap3;
    Bitmap previewBitmap4;
    Bitmap previewBitmap5;
    
    ViewFlipper previewFlipper;
    
    /**
     * currentPreviewPage tracks which flipper child is shown; the left and right handlers keep it
     * between 0 and NO_OF_PREVIEW - 1 by wrapping.
     */
    final int NO_OF_PREVIEW = 5;
    int currentPreviewPage = 0;
    /**
     * Parcelable title read from the intent and handed unchanged to the download service.
     */
    DnldTitle avlTitle;
    
    
    
    
    
    /* Standard Android activity function - onCreate */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_page);
        // Order matters: the views must exist before any text is set, EXP_PATH and bookID must be
        // known before files are opened, and geminiPref must be open before loadBookStatus reads
        // it.
        EXP_PATH = getExternalFilesDir(null).getAbsolutePath();
        initViews();
        getGeminiPreferences();
        getBookDetl();
        loadDnldPageDetl();
        loadBookStatus();
    }
    
    
    
    
    
    /* Get the private shared preferences that store download details */
    private void getGeminiPreferences() {
        
        // The preference file name is the package_name string plus "_preferences"; for a string
        // "a.b" the file is "a.b_preferences".
        geminiPref = getSharedPreferences(getResources().getString(R.string.package_name) + "_preferences", MODE_PRIVATE);
    }
    
    
    
    /* Initialise the screen views */
    private void initViews() {
        
        dnldPageHeader = (TextView) findViewById(R.id.headerTitle);
        dnldPageTitle = (TextView) findViewById(R.id.dnldPageTitle);
        dnldPageSubtitle = (TextView) findViewById(R.id.dnldPageSubtitle);
        dnldPagePrice = (TextView) findViewById(R.id.dnldPagePrice);
        
        dnldPageCover = (ImageView) findViewById(R.id.dnldPageCover);
        dnldPagePreview1 = (ImageView) findViewById(R.id.dnldPreviewImg1);
        dnldPagePreview2 = (ImageView) findViewById(R.id.dnldPreviewImg2);
        dnldPagePreview3 = (ImageView) findViewById(R.id.dnldPreviewImg3);
        dnldPagePreview4 = (ImageView) findViewById(R.id.dnldPreviewImg4);
        dnldPagePreview5 = (ImageView) findViewById(R.id.dnldPreviewImg5);
        
        dnldPageDesc = (WebView) findViewById(R.id.titleDesc);
        
        dnldPageButton = (Button) findViewById(R.id.dnldButton);
        previewFlipper = (ViewFlipper) findViewById(R.id.dnldPreviewFlipper);
    }
    
    
    
    
    
    /* Get download details from the main bookshelf/bookstore screen */
    private void getBookDetl() {
        
        Bundle mainBundle = getIntent().getExtras();
        
        if (mainBundle != null) {
            
            // Detail positions used here: download field 0 is the ID and 4 the title; available
            // field 0 is the subtitle and 1 the price. Without extras every field is blank and
            // avlTitle stays null.
            avlTitle = mainBundle.getParcelable("AVL_DNLD_TITLE");
            bookID = avlTitle.getDnldDetlInString(0);
            bookTitle = avlTitle.getDnldDetlInString(4);
            bookSubtitle = avlTitle.getAvlDetlInString(0);
            bookPrice = avlTitle.getAvlDetlInString(1);
        }
        else {
            
            bookID = "";
            bookTitle = "";
            bookSubtitle = "";
            bookPrice = "";
        }
    }
    
    
    
    
    
    /* Load the book details onto screen */
    private void loadDnldPageDetl() {
        
        dnldPageHeader.setText(bookTitle);
        dnldPageTitle.setText(bookTitle);
        dnldPageSubtitle.setText(bookSubtitle);
        dnldPagePrice.setText(bookPrice);
        
        ZipResourceFile updateFile;
        InputStream ifs;
        BufferedReader br;
        StringBuffer sb;
        
        try {
            
            // The description is the entry "<bookID>/details.html" inside updates.zip; for
            // example, ID 123 gives "123/details.html". Lines are joined back with "\n" because
            // readLine drops line ends.
            updateFile = new ZipResourceFile(EXP_PATH + "/" + "updates.zip");
            ifs = updateFile.getInputStream(bookID + "/details.html");
            br = new BufferedReader(new InputStreamReader(ifs, "utf-8"));
            sb = new StringBuffer();
            
            String s;
            
            while ((s = br.readLine()) != null) {
                
                sb.append(s);
                sb.append("\n");
            }
            br.close();
        }
        catch (IOException ioEx) {
            
            ioEx.printStackTrace();
            // A read failure ends the method here, so the description, cover, previews and flipper
            // position stay unset, while the text fields above are already filled.
            return;
        }
        
        // The joined text is loaded as UTF-8 HTML with no base URL.
        dnldPageDesc.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
        
        // The cover size comes from the bookstore_cover_width and bookstore_cover_height integer
        // resources rather than from the layout.
        dnldPageCover.setLayoutParams(new RelativeLayout.LayoutParams(getResources().getInteger(R.integer.bookstore_cover_width), getResources().getInteger(R.integer.bookstore_cover_height)));
        dnldPageCover.setImageBitmap(getThbBitmap("cover.jpg"));
        
        // Kept in fields so clearPreviewBmp can recycle them. A missing file yields null and an
        // empty preview view.
        previewBitmap1 = getThbBitmap("Preview1.jpg");
        previewBitmap2 = getThbBitmap("Preview2.jpg");
        previewBitmap3 = getThbBitmap("Preview3.jpg");
        previewBitmap4 = getThbBitmap("Preview4.jpg");
        previewBitmap5 = getThbBitmap("Preview5.jpg");
        
        dnldPagePreview1.setImageBitmap(previewBitmap1);
        dnldPagePreview2.setImageBitmap(previewBitmap2);
        dnldPagePreview3.setImageBitmap(previewBitmap3);
        dnldPagePreview4.setImageBitmap(previewBitmap4);
        dnldPagePreview5.setImageBitmap(previewBitmap5);
        
        // Shows the page held in currentPreviewPage, which is 0 on a new activity.
        previewFlipper.setDisplayedChild(currentPreviewPage);
        
    }
    
    
    
    
    
    /* Load button details according to download details */
    private void loadBookStatus() {
        
        // An absent key reads as "", the same as no download pending.
        dnldingTitle = geminiPref.getString("DNLDING_TITLE", "");
        
        // The state starts at Download. The in-progress ID is checked before the bookshelf list,
        // so a match on it always shows Downloading.
        setDnldButtonStatus(UNDOWNLOADED);
        
        if (dnldingTitle.equals(bookID))
            setDnldButtonStatus(DOWNLOADING);
        else if (isTitleDnlded(bookID))
            setDnldButtonStatus(DOWNLOADED);
    }
    
    
    
    
    
    /* Get the thumbnail bitmap */
    private Bitmap getThbBitmap(String fileName) {
        
        FileInputStream ifs;
        
        try {
            
            // Images are read from EXP_PATH/<bookID>/<fileName>, for example
            // ".../123/Preview2.jpg". A missing file returns null without decoding.
            ifs = new FileInputStream(EXP_PATH + "/" + bookID + "/" + fileName);
        }
        catch (FileNotFoundException fileNFEx) {
            
            fileNFEx.printStackTrace();
            return null;
        }
        
        // Decoded without density scaling or dithering, using purgeable, input-shareable memory.
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inDither = false;
        option.inScaled = false;
        option.inPurgeable = true;
        option.inInputShareable = true;
        
        // Previews decode at half width and half height, so a 960 by 1280 image becomes 480 by 640
        // and takes a quarter of the memory. The cover keeps its full size.
        if (!fileName.equals("cover.jpg"))
            option.inSampleSize = 2;
        
        // The stream is closed after decoding whatever the result. A close failure is only logged,
        // and the bitmap is still returned.
        Bitmap bmp = BitmapFactory.decodeStream(ifs, null, option);
        try {
            ifs.close();
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
        return bmp;
    }
    
    
    
    
    
    /* Check if the title is downloaded or not */
    private boolean isTitleDnlded(String titleID) {
        
        FileInputStream fIn;
        BufferedReader myReader;
        File dnldTitleFile;
        
        try {
            
            // One line per downloaded title, matched by its first field, so ID "12" does not match
            // a line starting "123". A missing file or read error counts as not downloaded.
            dnldTitleFile = new File(EXP_PATH + "/" + "bookshelf_list.txt");
            fIn = new FileInputStream(dnldTitleFile);
            myReader = new BufferedReader(new InputStreamReader(fIn));
            String csvString = myReader.readLine();
            
            while (csvString != null) {
                
                if (csvString.startsWith(titleID + ",")) {
                    
                    myReader.close();
                    fIn.close();
                    
                    return true;
                }
                
                csvString = myReader.readLine();
            }
            
            myReader.close();
            fIn.close();
            
            return false;
        }
        catch (IOException e) {
            
            e.printStackTrace();
            return false;
        }
    }
    
    
    
    
    
    /* Set button status */
    private void setDnldButtonStatus(int status) {
        
        // Only the Download state leaves the button clickable. A value other than the three
        // constants matches no case and leaves the button as it was.
        switch (status) {
        
        case DOWNLOADED: 
            
            dnldPageButton.setClickable(false);
            dnldPageButton.setText("Downloaded");
            break;
            
        case DOWNLOADING: 
            
            dnldPageButton.setClickable(false);
            dnldPageButton.setText("Downloading");
            break;
            
        case UNDOWNLOADED: 
            
            dnldPageButton.setClickable(true);
            dnldPageButton.setText("Download");
            break;
        }
    }
    
    
    
    
    
    /* On click event for Back button */
    public void dnldBackOnClick(View menuView) {
        
        // Back from this page leads to the bookstore screen.
        goToGeminiMain(BOOKSTORE);
    }
    
    
    
    
    
    /* Run GeminiMain with target screen */
    private void goToGeminiMain(int target) {
        
        // Bitmaps are released before GeminiMain is started. This activity is not finished here,
        // so onDestroy later calls clearPreviewBmp again.
        clearPreviewBmp();
        
        Intent intent = new Intent (this, GeminiMain.class);
        Bundle mainBundle = new Bundle();
        
        switch (target) {
        
        case (BOOKSHELF):
            
            mainBundle.putString("TGT_SCN", "Bookshelf");
            break;
            
        case (BOOKSTORE):
            
            mainBundle.putString("TGT_SCN", "Bookstore");
            break;
            
        // Any other target also opens the bookstore.
        default:
            
            mainBundle.putString("TGT_SCN", "Bookstore");
            break;
        }
        
        intent.putExtras(mainBundle);
        
        startActivity(intent);
    }
    
    
    
    
    
    /* On click event for Preview Left button */
    public void previewLeftOnClick(View menuView) {
        
        // Animations are set before each move so the slide direction matches the button. From page
        // 0 the flipper jumps to the last page, 4.
        previewFlipper.setInAnimation(inFromLeftAnimation());
        previewFlipper.setOutAnimation(outToRightAnimation());
        
        if (currentPreviewPage > 0) {
            
            previewFlipper.showPrevious();
            currentPreviewPage--;
        }
        else {
            
            previewFlipper.setDisplayedChild(NO_OF_PREVIEW - 1);
            currentPreviewPage = NO_OF_PREVIEW - 1;
        }
    }
    
    
    
    
    
    /* On click event for Preview Right button */
    public void previewRightOnClick(View menuView) {
        
        // showNext wraps the flipper from its last child to its first, and the counter follows.
        // For example, from 4 it becomes 5 and is reset to 0, so the two stay in step.
        previewFlipper.setInAnimation(inFromRightAnimation());
        previewFlipper.setOutAnimation(outToLeftAnimation());
        
        if (currentPreviewPage < NO_OF_PREVIEW) {
            
            previewFlipper.showNext();
            currentPreviewPage++;
            
            if (currentPreviewPage == NO_OF_PREVIEW)
                currentPreviewPage = 0;
        }
    }
    
    
    
    
    
    /* On click event for Download button */
    public void downloadOnClick (View menuView) {
        
        // Any pending download, not only this book's, blocks a new one; in that case the toast
        // reports it.
        if (dnldingTitle == null || dnldingTitle.equals("")) {
            
            Bundle dnldBundle;
            
            setDnldButtonStatus(DOWNLOADING);
            
            // Store downloading title ID in shared preferences
            SharedPreferences.Editor editor = geminiPref.edit();
            editor.putString("DNLDING_TITLE", bookID);
            dnldingTitle = bookID;
            // commit writes synchronously, so the ID is stored before the service is started.
            editor.commit();
            
            dnldBundle = new Bundle();
            
            Intent dnldIntent = new Intent(this, GeminiBookDnldService.class);
            
            // The service gets the title parcelable, the package name, the storage root and the
            // ftp_dir resource.
            dnldBundle.putParcelable("AVL_DNLD_TITLE", avlTitle);
            dnldBundle.putString("PACKAGE_NAME", getResources().getString(R.string.package_name));
            dnldBundle.putString("GEMINI_PATH", getExternalFilesDir(null).getAbsolutePath());
            dnldBundle.putString("FTP_DIR", getResources().getString(R.string.ftp_dir));
            
            dnldIntent.putExtras(dnldBundle);
            
            startService(dnldIntent);
            
            // After the service starts, the user is sent to the bookshelf screen.
            goToGeminiMain (BOOKSHELF);

        }
        else {
            
            Toast.makeText(this, getResources().getString(R.string.pending_download), Toast.LENGTH_SHORT).show();
        }
        
    }
    
    
    
    
    
    /* The following 4 functions handle preview image slide animations */
    private Animation inFromRightAnimation() {
    
        // RELATIVE_TO_PARENT values are fractions of the parent's size. This one slides x from
        // 1.0, one width to the right, to 0 over 200 ms, speeding up. The other three builders
        // differ only in their start and end x.
        Animation inFromRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(200);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        
        return inFromRight;
    }

    private Animation outToLeftAnimation() {
    
        // Paired with inFromRight for the right button: the old page leaves from 0 to one width to
        // the left.
        Animation outtoLeft = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(200);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        
        return outtoLeft;
    }
    
    private Animation inFromLeftAnimation() {
        
        // Paired with outToRight for the left button: the new page enters from one width to the
        // left.
        Animation inFromLeft = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(200);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        
        return inFromLeft;
    }

    private Animation outToRightAnimation() {
    
        // The old page leaves from 0 to one width to the right.
        Animation outtoRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(200);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        
        return outtoRight;
    }
    
    
    
    
    
    /* Release the memory allocated by the image views */
    private void clearPreviewBmp() {
        
        // The views drop their bitmaps before the bitmaps are recycled, because a view drawing a
        // recycled bitmap would throw.
        dnldPagePreview1.setImageBitmap(null);
        dnldPagePreview2.setImageBitmap(null);
        dnldPagePreview3.setImageBitmap(null);
        dnldPagePreview4.setImageBitmap(null);
        dnldPagePreview5.setImageBitmap(null);
        
        // Recycle bitmaps
        if (previewBitmap1 != null)
            previewBitmap1.recycle();
        if (previewBitmap2 != null)
            previewBitmap2.recycle();
        if (previewBitmap3 != null)
            previewBitmap3.recycle();
        if (previewBitmap4 != null)
            previewBitmap4.recycle();
        if (previewBitmap5 != null)
            previewBitmap5.recycle();
    }
    
    
    
    
    
    /* Perform Back action according to button pressed from activity */
    @Override
    public void onBackPressed() {
        
        // super finishes this activity; GeminiMain is then started on the bookstore screen.
        super.onBackPressed();
        
        goToGeminiMain(BOOKSTORE);
    }
    
    
    
    
    
    @Override
    protected void onResume() {
        
        // The null check keeps a single registration across repeated resumes. There is no
        // unregister in onPause, so the receiver stays live in the background until onDestroy.
        if (dnldProgReceiver == null) {
            IntentFilter dnldProgFilter = new IntentFilter(GeminiBookDnldService.GEMINI_DNLD_PROGRESS);
            dnldProgReceiver = new DnldProgReceiver();
            registerReceiver(dnldProgReceiver, dnldProgFilter);
        }
        super.onResume();
    }
    
    
    
    
    
    @Override
    protected void onDestroy() {
        
        clearPreviewBmp();
        // Unregisters the receiver registered at the first onResume.
        unregisterReceiver(dnldProgReceiver);
        super.onDestroy();
    }
    
    
    
    
    
    /* Broadcast receiver to get changes from download service */
    public class DnldProgReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // A missing status extra gives -1 and is ignored, as are broadcasts about another
            // book.
            int status = intent.getIntExtra("DNLD_BUTTON_STATUS", -1);
            String dnldBookID = intent.getStringExtra("DNLDING_BOOK_ID");
            
            if (dnldBookID.equals(bookID) && status != -1)
                setDnldButtonStatus(status);
        }
    }
    
    
}
