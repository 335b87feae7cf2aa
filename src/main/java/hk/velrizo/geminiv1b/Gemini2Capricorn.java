/*
 * Hands a chosen title over to the CapricornStart reader. onCreate sets GEMINI_PATH, then lets
 * loadConfig read the READING_TITLE parcelable and overwrite the static settings from its detail
 * fields. It then copies every static setting into an extra of the same name, starts
 * CapricornStart and finishes. The statics act as defaults: MAIN_EXP_VER, PATCH_EXP_VER,
 * MAIN_EXP_SIZE, IS_EXP and IS_GEMINI are not set by loadConfig and go out with whatever value
 * they hold.
 */
package hk.velrizo.geminiv1b;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import hk.velrizo.capricornv2b.CapricornStart;

public class Gemini2Capricorn extends Activity {

    static boolean IS_GEMINI = true;
    static String GEMINI_PATH;
    
    static String TITLE_NAME = "";
    static String TITLE_ID = "";

    static int NO_OF_PAGE = 118;

    static boolean L_TO_R = true;
    static boolean IS_REPEATABLE = false;

    /**
     * These sizes are floats, but loadConfig fills them from parsed integers, so "1280" becomes
     * 1280.0f.
     */
    static float IMG_HEIGHT = 1280;
    static float IMG_WIDTH = 960;
    static float TBN_HEIGHT = 180;
    
    static boolean IS_SCALE_LAND_WIDTH = false;
    static int MAX_SCALED_LAND_WIDTH = 2000;
    
    static boolean IS_EXP = false;
    
    static int MAIN_EXP_VER = 1;
    static int PATCH_EXP_VER = 1;
    
    static long MAIN_EXP_SIZE = 1;
    
    DnldTitle readTitle;
    
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        
        super.onCreate(savedInstanceState);
        
        // Storage root, passed to the reader as GEMINI_PATH.
        GEMINI_PATH = getExternalFilesDir(null).getAbsolutePath();
        
        loadConfig();
        // loadConfig finishes the activity when there are no extras; this check keeps the reader
        // from starting in that case.
        if (isFinishing()) return;

        Intent intent = new Intent(this, CapricornStart.class);

        intent.putExtra("TITLE_NAME", TITLE_NAME);
        intent.putExtra("TITLE_ID", TITLE_ID);
        intent.putExtra("NO_OF_PAGE", NO_OF_PAGE);
        intent.putExtra("MAX_SCALED_LAND_WIDTH", MAX_SCALED_LAND_WIDTH);
        intent.putExtra("MAIN_EXP_VER", MAIN_EXP_VER);
        intent.putExtra("PATCH_EXP_VER", PATCH_EXP_VER);
        intent.putExtra("MAIN_EXP_SIZE", MAIN_EXP_SIZE);
        intent.putExtra("IMG_HEIGHT", IMG_HEIGHT);
        intent.putExtra("IMG_WIDTH", IMG_WIDTH);
        intent.putExtra("TBN_HEIGHT", TBN_HEIGHT);
        intent.putExtra("L_TO_R", L_TO_R);
        intent.putExtra("IS_REPEATABLE", IS_REPEATABLE);
        intent.putExtra("IS_EXP", IS_EXP);
        intent.putExtra("IS_SCALE_LAND_WIDTH", IS_SCALE_LAND_WIDTH);
        intent.putExtra("GEMINI_PATH", GEMINI_PATH);
        intent.putExtra("IS_GEMINI", IS_GEMINI);
        
        startActivity(intent);

        // Finishing removes this bridge from the back stack, so leaving the reader does not return
        // here.
        finish();
    }
    
    
    
    
    /* Load user input values from intent into variables */
    private void loadConfig() {
        
        Bundle loadBundle = getIntent().getExtras();
        
        if (loadBundle != null) {
            
            readTitle = loadBundle.getParcelable("READING_TITLE");
            
        }
        else {
            
            Toast.makeText(this, getResources().getString(R.string.title_error), Toast.LENGTH_SHORT).show();
            
            this.finish();
            return;
        }
        
        TITLE_ID = readTitle.getDnldDetlInString(0);
        TITLE_NAME = readTitle.getDnldDetlInString(4);
        // parseInt throws NumberFormatException on a non-numeric field: "118" gives 118, but "12a"
        // fails and ends onCreate.
        NO_OF_PAGE = Integer.parseInt(readTitle.getDnldDetlInString(5));
        
        IMG_HEIGHT = Integer.parseInt(readTitle.getDnldDetlInString(6));
        IMG_WIDTH = Integer.parseInt(readTitle.getDnldDetlInString(7));
        TBN_HEIGHT = Integer.parseInt(readTitle.getDnldDetlInString(8));
        MAX_SCALED_LAND_WIDTH = Integer.parseInt(readTitle.getDnldDetlInString(9));
        // Flags are true only for the exact text "1"; "0", "true" or a null field give false.
        IS_SCALE_LAND_WIDTH = "1".equals(readTitle.getDnldDetlInString(10));
        L_TO_R = "1".equals(readTitle.getDnldDetlInString(11));
        IS_REPEATABLE = "1".equals(readTitle.getDnldDetlInString(12));
    }
}
