/*
 * Static helpers used across the app: checking whether an intent can be handled, parsing hex
 * colours and booleans, and reading streams and files into bytes or strings. They also decode
 * drawable resources into bitmaps for views, format dates and times, show toasts and dialogs,
 * handle files and external storage, hook into the next layout pass, and encrypt or decrypt file
 * streams. The methods keep no state of their own, but several use app-wide state through
 * MainActivity.instance, MainActivity.dispMetrics and MainActivity.httpCache(), so MainActivity
 * must be set up before they are called. The dialog helpers check the calling thread and repost
 * themselves to the UI thread when needed. The stream readers and readFileAsString share one read
 * loop that ends once a read returns nothing and available() reports no buffered bytes.
 */
package cz.galrirex.skiroky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Trieda, ktora obsahuje metody, ktore sa pouzivaju viac krat a vykonavaju casto pouzivane pomocne funkcie.
 * Napr. parsovanie datumu, casu, formatovanie stringu ...
 */
public class Tools implements IDebugSwitch
{

    /**
     * Zisti, ci existuje aktivita, ktora dokaze spracovat dany intent.
     * @param pIntent    intent, ktory sa ma vykonat
     * @param activity   aktivita, cez ktoru sa ziska PackageManager
     * @return  vracia true ak je mozne uvedeny intent vykonat.
     */
    public static boolean isCallable(Intent pIntent, Activity activity)
    {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, so an intent
        // matched only by non-default activities is reported as not callable.
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(pIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // An empty list means startActivity with this intent would throw
        // ActivityNotFoundException, so callers can test first instead of catching it.
        return (list.size() > 0);
    }

    /**
     *
     * @param s   vezme co je na vstupe.
     * @return vrati objekt na vstupe, ale nie ako null. Ak je s null vrati "".
     */
    public static String checknull(String s)
    {
        // Lets callers concatenate or compare without null checks; any non-null string, including
        // an empty one, is returned unchanged.
        return s == null ? "" : s;
    }

    /**
     * Konvertuje farbu z "0xrrggbb" na int. Ak nie sedi formát vracia default hodnotu.
     *
     * @param color "0xrrggbb" || "rrggbb" rrggbb - hex formát 00 - ff
     * @param def pre chyby
     *
     * @return zo vstupného formatu int farbu s alpha 0xff alebo default (def)
     */
    public static int parseOpaqueHexColor(String color, int def)
    {
        try
        {
            // Only the lowercase "0x" prefix is stripped; "0X336699" reaches parseInt with the X
            // still present, fails, and def is returned. A null color throws NullPointerException,
            // which is also caught and gives def.
            if( color.startsWith("0x") )
            {
                // OR-ing with 0xFF000000 forces full alpha: "0x336699" parses to 0x336699 and
                // becomes 0xFF336699. "7f336699" also ends up as 0xFF336699, because any alpha
                // given in the text is overwritten. "80336699" is above Integer.MAX_VALUE, so
                // parseInt throws and def is returned.
                return 0xFF000000 | Integer.parseInt(color.substring(2), 16);
            }
            return 0xFF000000 | Integer.parseInt(color, 16);
        } catch( Exception e )
        {
        }
        // Reached only when parsing threw; any exception, not only NumberFormatException, ends
        // here.
        return def;
    }

    /**
     * Konvertuje farbu z "0xrrggbb" na int. Ak nie sedi formát hodi exception.
     *
     * @param color "0xrrggbb" || "rrggbb" rrggbb - hex formát 00 - ff
     *
     * @return zo vstupného formatu int farbu s alpha 0xff
     */
    public static int parseOpaqueHexColor(String color)
    {
        // Same conversion as the overload above but with no fallback: NumberFormatException for
        // bad hex and NullPointerException for null propagate to the caller.
        if( color.startsWith("0x") )
        {
            return 0xFF000000 | Integer.parseInt(color.substring(2), 16);
        }
        return 0xFF000000 | Integer.parseInt(color, 16);
    }

    /**
     * nacita zo vstupu vsetky data a vrati ako byte[] pole
     *
     * @param read vstup
     * @param maxread velkost buffera, max bytov co moze nacitat naraz
     * @return data ako pole bytov
     */
    public static byte[] readStream(InputStream read, int maxread) throws IOException
    {
        // maxread sets only the chunk size, not a limit on the total; the output grows until the
        // stream ends. A negative value throws NegativeArraySizeException here.
        byte[] buffer = new byte[maxread];
        ByteArrayOutputStream toret = new ByteArrayOutputStream();
        int count;
        while( true )
        {
            count = read.read(buffer);
            // A read returning -1 at end of stream, with nothing available, ends the loop. A read
            // of zero bytes while available() is still positive keeps looping.
            if( count <= 0 && read.available() <= 0 )
                break;
            if( count > 0 )
            {
                toret.write(buffer, 0, count);
                // Yielding after each chunk lets other threads run during long reads;
                // readStreamAsString does not yield.
                Thread.yield();
            }
        }
        // The input stream is left open; the caller owns it and must close it.
        return toret.toByteArray();
    }

    /**
     * nacita zo vstupu vsetky data a vrati ako string
     *
     * @param read vstup
     * @param maxread velkost buffera, max bytov co moze nacitat naraz
     * @return data ako string
     */
    public static String readStreamAsString(InputStream read, int maxread, String enc) throws IOException
    {
        byte[] buffer = new byte[maxread];
        ByteArrayOutputStream toret = new ByteArrayOutputStream();
        int count;
        while( true )
        {
            count = read.read(buffer);
            if( count <= 0 && read.available() <= 0 )
                break;
            if( count > 0 )
            {
                toret.write(buffer, 0, count);
            }
        }

        // A null enc decodes with the platform default charset. An unknown charset name throws
        // UnsupportedEncodingException, an IOException, only after the whole stream has been read.
        return enc != null ? new String(toret.toByteArray(), enc) : new String(toret.toByteArray());
    }

    /**
     * nacita zo vstupu vsetky data a vrati ako string
     *
     * @param read vstup
     * @param maxread velkost buffera, max bytov co moze nacitat naraz
     * @return data ako string v utf-8
     */
    public static String readStreamAsUTF8(InputStream read, int maxread) throws IOException
    {
        byte[] buffer = new byte[maxread];
        ByteArrayOutputStream toret = new ByteArrayOutputStream();
        int count;
        while( true )
        {
            count = read.read(buffer);
            if( count <= 0 && read.available() <= 0 )
                break;
            if( count > 0 )
            {
                toret.write(buffer, 0, count);
                Thread.yield();
            }
        }
        // "utf8" is resolved by Java as an alias of the UTF-8 charset, so the result does not
        // depend on the platform default.
        return new String(toret.toByteArray(), "utf8");
    }

    /**
     * Unlike parseOpaqueHexColor, no alpha is added: "0xff" gives 255. Values above
     * Integer.MAX_VALUE such as "0xFFFFFFFF" throw NumberFormatException, and null is rejected
     * with IllegalArgumentException.
     */
    public static int parseHex(String hex)
    {
        if( hex == null )
            throw new IllegalArgumentException();

        if( hex.startsWith("0x") )
        {
            return Integer.parseInt(hex.substring(2), 16);
        } else
        {
            return Integer.parseInt(hex, 16);
        }
    }

    public static String getResponse(String url, int cacheTier) throws Exception
    {
        // Goes through the shared cache returned by MainActivity.httpCache() and returns only the
        // utf8data field. It differs from getResponseDontCache only in the boolean passed as the
        // third argument.
        return MainActivity.httpCache().httpReqUtf8(url, cacheTier, true).utf8data;
    }

    public static HTTPCache.TimedData getResponseDontCache(String url, int cacheTier) throws Exception
    {
        // Returns the whole TimedData so the caller can inspect it first and later hand it to
        // cache(), which stores it only if its online flag is set.
        return MainActivity.httpCache().httpReqUtf8(url, cacheTier, false);
    }

    public static void sleep(int s)
    {
        try
        {
            // Multiplying by 1000L makes the product long, so the argument is seconds. An
            // interruption ends the sleep early and is swallowed, so the caller cannot tell it
            // happened.
            Thread.sleep(s * 1000L);
        } catch( InterruptedException e )
        {
        }
    }

    public static void cache(HTTPCache.TimedData tData, int tier)
    {
        if( tData.online )
        {
            // Data whose online flag is false is never written. Online data is stored under its
            // own url with 0L and the given tier.
            MainActivity.httpCache().cacheRequest(tData.url, tData.data, 0L, tier);
        }
    }

    public static List<Object> toList(JSONArray arr) throws JSONException
    {
        // A null arr throws NullPointerException. opt(i) is null only for a missing index, so JSON
        // null entries come back as JSONObject.NULL and are kept in the list.
        ArrayList<Object> l = new ArrayList<Object>();
        for( int i = 0; i < arr.length(); i++ )
        {
            if( arr.opt(i) != null )
            {
                l.add(arr.opt(i));
            }
        }
        return l;
    }

    public static List<JSONObject> toListOfJSONObjs(JSONArray arr) throws JSONException
    {
        // Null in gives null out, unlike toList. Elements that are not objects, such as numbers,
        // strings, nested arrays or JSON null, are skipped: [{"a":1},5,{"b":2}] yields two
        // objects.
        if( arr == null )
            return null;
        else
        {
            ArrayList<JSONObject> l = new ArrayList<JSONObject>();
            for( int i = 0; i < arr.length(); i++ )
            {
                if( arr.optJSONObject(i) != null )
                {
                    l.add(arr.optJSONObject(i));
                }
            }
            return l;
        }
    }

    public static List<String> toListOfStr(JSONArray arr)
    {
        // Null in gives null out. optString converts numbers and booleans to text, so [1,"a",true]
        // becomes ["1","a","true"]. Only elements for which optString returns the null fallback
        // are left out.
        if( arr == null )
            return null;
        else
        {
            ArrayList<String> l = new ArrayList<String>();
            for( int i = 0; i < arr.length(); i++ )
            {
                if( arr.optString(i, null) != null )
                {
                    l.add(arr.optString(i));
                }
            }
            return l;
        }
    }

    public static void loadQualityBg(Activity ctx, View v, final int res)
    {
        try
        {
            View bgHolder = v;
            // With no view given, the activity is searched for background_holder and then
            // bg_holder. If neither exists, the method returns quietly and nothing changes.
            if( bgHolder == null )
            {
                bgHolder = ctx.findViewById(R.id.background_holder);
                if( bgHolder == null )
                {
                    bgHolder = ctx.findViewById(R.id.bg_holder);
                }
                if( bgHolder == null )
                {
                    return;
                }
            }
            // Zero or a negative id falls back to background_blue, so callers can pass 0 to mean
            // the default background.
            int resource = res <= 0 ? R.drawable.background_blue : res;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the bitmap at its stored pixel size instead of scaling it to
            // the screen density.
            options.inScaled = false;
            // mozno nemusi byt ani ARGB_8888 lebo je len bg:
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), resource, options);
            // The catch below handles Exception only; an OutOfMemoryError from a large decode is
            // an Error and still propagates.
            bgHolder.setBackgroundDrawable(new BitmapDrawable(ctx.getResources(), b));
        } catch( Exception e )
        {
        }
    }

    public static void loadQualityImg(Activity ctx, ImageView v, final int res)
    {
        try
        {
            // Density scaling is left on here, unlike the other loaders, and ARGB_8888 keeps the
            // alpha channel. Any failure leaves the ImageView showing its previous image.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), res, options);
            v.setImageBitmap(b);
        } catch( Exception e )
        {
        }
    }


    public static void loadMapLayer(Activity ctx, View v, final int layerRes)
    {
        try
        {
            // RGB_565 stores 2 bytes per pixel and no alpha, half the memory of ARGB_8888. A view
            // that is not an ImageView causes a ClassCastException, which is caught, and nothing
            // is shown.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDensity = 0;
            Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), layerRes, options);
            ((ImageView) v).setImageBitmap(b);
        } catch( Exception e )
        {
        }
    }

    public static void loadMapLayerScaled(Activity ctx, View v, final int layerRes, int sample)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // A sample of 2 decodes at half width and half height, a quarter of the pixels. The
            // decoder rounds other values down to a power of two and treats values below 1 as 1.
            options.inSampleSize = sample;
            Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), layerRes, options);
            ((ImageView) v).setImageBitmap(b);
        } catch( Exception e )
        {
        }
    }

    public static Bitmap loadImage(Activity ctx, final int layerRes)
    {
        // Has no try/catch, unlike loadMapLayer. decodeResource returns null when the resource
        // cannot be decoded, so callers must handle a null bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 1;
        Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), layerRes, options);
        return b;
    }

    public static void loadImageSmartWithScaling(Activity ctx, View v, final int layerRes)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDensity = 0;
        // A fixed sample size of 2 always halves the resolution; exceptions, including a
        // ClassCastException for a non-ImageView, reach the caller.
        options.inSampleSize = 2;
        Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), layerRes, options);
        ((ImageView) v).setImageBitmap(b);
    }

    /**
     * vezme parameter a orizne ho na interval lo.hi
     *
     * @param tvalue   value
     * @param lo        min
     * @param hi        max
     * @return vraci value v intervale lo .. hi
     */
    public static int check(int tvalue, int lo, int hi)
    {
        // If lo is greater than hi, the second test wins: check(5, 10, 3) is first raised to 10,
        // then lowered to 3.
        if( tvalue < lo )
        {
            tvalue = lo;
        }
        if( tvalue > hi )
        {
            tvalue = hi;
        }
        return tvalue;
    }

    /**
     * vypise msg do Toast-u
     *
     * @param string string
     */
    public static void showToastShort(String string)
    {
        // Uses MainActivity.instance as the context. Toast.makeText needs a thread with a Looper,
        // so calling this from a plain background thread throws.
        Toast toast = Toast.makeText(MainActivity.instance, string, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToastLong(String string)
    {
        // Same as showToastShort but shown for the long duration.
        Toast toast = Toast.makeText(MainActivity.instance, string, Toast.LENGTH_LONG);
        toast.show();
    }

    public static boolean isAirplaneModeOn(Context context)
    {

        // Reads the global AIRPLANE_MODE_ON setting; a missing setting counts as 0, meaning off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;

    }

    /**
     * Create an empty bitmap that's completely transparent. You can use this as an argument to Canvas.setBitmap() so that a Canvas instance can be
     * used to perform 2D transformation on View.
     *
     * @param width  image width
     * @param height image height
     * @return a mutable and transparent bitmap
     */
    public static Bitmap createTransparentBitmap(int width, int height)
    {
        // ARGB_8888 is needed so the bitmap has an alpha channel; the CLEAR transfer mode then
        // sets every pixel to fully transparent.
        Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(temp);
        Paint transPainter = new Paint();
        transPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        canvas.drawRect(0, 0, temp.getWidth(), temp.getHeight(), transPainter);
        return temp;
    }

    public static int getVisChildCnt(ViewGroup parent)
    {
        int s = 0;
        // Only VISIBLE counts; both INVISIBLE and GONE children are left out of the total.
        for( int j = 0; j < parent.getChildCount(); j++ )
        {
            if( parent.getChildAt(j).getVisibility() == View.VISIBLE )
            {
                ++s;
            }
        }
        return s;
    }

    public static String getDayOfWeek(Date d, Locale l)
    {
        // "EEEE" gives the full weekday name in locale l; getDayOfWeekAbbr uses "EE" for the short
        // form.
        DateFormat f = new SimpleDateFormat("EEEE", l);
        return f.format(d);
    }

    public static String getDayOfWeekAbbr(Date d, Locale l)
    {
        DateFormat f = new SimpleDateFormat("EE", l);
        return f.format(d);
    }

    public static String getDatumSlovne(Date d, Locale l)
    {
        // Two-digit day with a dot, full month name in locale l, then a four-digit year.
        DateFormat f = new SimpleDateFormat("dd. MMMM yyyy", l);
        return f.format(d);
    }

    public static boolean isEmpty(String s)
    {
        // A string made only of spaces counts as non-empty.
        return s == null || s.length() == 0;
    }

    /**
     * Zmaze subor alebo adresar na ceste path linuxovym prikazom "rm -r".
     *
     * @param path cesta k suboru alebo adresaru
     */
    public static void deleteFiles_linuxCmd(String path)
    {
        File file1 = new File(path);
        // The exists check avoids starting a process for a path that is not there.
        if( file1.exists() )
        {
            // cesta ako samostatny argument, aby sa nerozdelila na medzerach
            String[] deleteCmd = new String[]{ "rm", "-r", path };
            Runtime runtime = Runtime.getRuntime();
            try
            {
                // exec starts the process and returns without waiting, so the files may still
                // exist right after this call, and the exit status is never read.
                runtime.exec(deleteCmd);
            } catch( IOException e )
            {
                Logger.error("deleteFiles_linuxCmd", e);
            }
        }
    }

    public static void createEmptyFile(File f)
    {
        try
        {
            // getParentFile is null for a bare file name with no directory; the resulting
            // NullPointerException is caught and logged, and no file is created.
            File p = f.getParentFile();
            if( !p.exists() )
            {
                p.mkdirs();
            }
            // createNewFile leaves an existing file as it is, so existing content is not
            // truncated.
            f.createNewFile();
        } catch( Exception e )
        {
            Logger.error(e);
        }
    }

    public static void createEmptyFile(String fName)
    {
        createEmptyFile(new File(fName));
    }

    /**
     * @param id = resource id, ktoreho string Android vyberie z resources s lokalizaciou podla aktualneho jazyka devicu
     * @return vrati lokalizovany string value
     */
    public static String getString(int id)
    {
        // Needs MainActivity.instance to be set; the string is resolved in the current device
        // locale.
        return MainActivity.instance.getString(id);
    }

    @SuppressWarnings("deprecation")
    public static int getScreenWidth()
    {
        //======== ziskavam display info, ktory obsahuje rozlisenie os x a y
        Display display = MainActivity.instance.getWindowManager().getDefaultDisplay();
        // Width of the default display in pixels for its current rotation, so the width and height
        // values swap when the device turns.
        return display.getWidth();
    }

    @SuppressWarnings("deprecation")
    public static int getScreenHeight()
    {
        //======== ziskavam display info, ktory obsahuje rozlisenie os x a y
        Display display = MainActivity.instance.getWindowManager().getDefaultDisplay();
        return display.getHeight();
    }

    public static int dipsToPixels(float dips)
    {
        // Multiplies dips by the density in MainActivity.dispMetrics and truncates: 10 dips at
        // density 1.5 gives 15, and 3 dips gives 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dips, MainActivity.dispMetrics);
    }

    public static void createExitAppConfirmation(final Activity activity)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // setCancelable(true) also lets the back key or an outside tap close the dialog without
        // finishing the activity.
        builder.setMessage("[exit question]").setCancelable(true).setPositiveButton(activity.getString(R.string.yes),
        new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int id)
            {
                dialog.dismiss();
                // finish closes only the given activity; other activities in the task and the
                // process keep running.
                activity.finish();
            }
        }).setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int id)
            {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * zobrazi dialog so spravou a tlacidlom OK (na UI vlakne)
     *
     * @param text text
     */
    public static void setInfoMessage(final String text, final Activity activity)
    {
        // Compares the current thread with the main looper's thread. On any other thread the call
        // is reposted to the UI thread and re-enters this method, which then takes this branch.
        if( Looper.getMainLooper().getThread() == Thread.currentThread() )
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(text).setCancelable(true).setPositiveButton(activity.getString(R.string.ok),
            new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int id)
                {
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        } else
        {
            activity.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    setInfoMessage(text, activity);
                }
            });
        }

    }

    /**
     * zobrazi dialog so spravou a tlacidlom OK (na UI vlakne)
     *
     * @param text resource id textu
     */
    public static void setInfoMessage(final int text, final Activity activity)
    {
        // The resource id is resolved to text on the calling thread, before any switch to the UI
        // thread.
        setInfoMessage(activity.getString(text), activity);
    }

    /**
     * zobrazi dialog so spravou a tlacidlom Zavriet (na UI vlakne)
     *
     * @param text string
     */
    public static void setInfoMessageWithCloseButton(final String text, final Activity activity)
    {
        // Same thread handling as setInfoMessage; only the button label differs, coming from
        // R.string.close.
        if( Looper.getMainLooper().getThread() == Thread.currentThread() )
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(text).setCancelable(true).setPositiveButton(activity.getString(R.string.close),
            new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int id)
                {
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        } else
        {
            activity.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    setInfoMessageWithCloseButton(text, activity);
                }
            });
        }
    }

    public static Bitmap scaleDownByWidth(Bitmap realImage, int maxImageSize, boolean filter)
    {
        int width = realImage.getWidth();
        int height = realImage.getHeight();
        // Height keeps the aspect ratio with integer math: 1600x1200 with maxImageSize 800 gives
        // 800x600. Images already narrow enough come back as the same object, not a copy.
        if( width > maxImageSize )
        {
            int newW = maxImageSize;
            int newH = height * maxImageSize / width;

            return Bitmap.createScaledBitmap(realImage, newW, newH, filter);
        }
        return realImage;
    }

    public static boolean isNoNetworkException(Throwable exc)
    {
        // Only these four exception types count as no network; other IOExceptions, such as a
        // broken stream or an HTTP error, do not.
        return (exc instanceof UnknownHostException) || (exc instanceof NoRouteToHostException) || (exc instanceof SocketTimeoutException) ||
        (exc instanceof ConnectException);
    }

    public static double distance(float x1, float y1, float x2, float y2)
    {
        // Plain Euclidean distance; the squares are computed in float before sqrt widens the
        // result to double.
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }


    /**
     * 0 =pondelok, 6 = nedela
     */
    static int[] daysRemap = { -1, 6, 0, 1, 2, 3, 4, 5 };

    public static int getDayInWeek(Date d)
    {
        // Calendar.getInstance uses the default time zone, so the weekday of a moment near
        // midnight depends on the device zone.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        int dayInWeek = c.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so daysRemap maps Sunday 1 to 6
        // and Monday 2 to 0, giving a Monday-first index 0 to 6; entry 0 of the table is never
        // read.
        return daysRemap[dayInWeek];
    }

    public static long daysToMs(int days)
    {
        // The 1000L operand makes the product long: 30 days is 2,592,000,000 ms, more than an int
        // can hold.
        return days * 1000L * 60 * 60 * 24;
    }

    public static long hoursToMs(float hours)
    {
        // hours * 1000 is computed in float and truncated before the long multiply: 1.5 hours
        // gives 1500, then 5,400,000 ms, and 0.0001 hours gives 0.
        return (long) (hours * 1000) * 60 * 60;
    }

    public static String getFirstJSONKey(JSONObject o)
    {
        final Iterator<String> keys = o.keys();
        // Returns whatever key the keys() iterator yields first; an empty object makes next()
        // throw NoSuchElementException.
        return keys.next();
    }

    public static String getExtDataRootDir()
    {
        // Only builds the path string to the app's folder under Android/data on external storage;
        // it does not create the directory.
        String extRootDir = Environment.getExternalStorageDirectory().getAbsoluteFile()
        + File.separator + "Android" + File.separator + "data" + File.separator
        + MainActivity.instance.getPackageName();
        return extRootDir;
    }

    public static String asHHMMSS(long time)
    {
        // Zero or negative times return "not defined" rather than a formatted value.
        if( time <= 0 )
            return "not defined";
        String s = "n/a";
        try
        {
            // The pattern uses the default time zone, so time is read as epoch milliseconds:
            // 90,000 ms formats as 00:01:30 only when the zone offset is zero, and the hours shift
            // by the offset in other zones.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            s = sdf.format(new Date(time));
        } catch( Exception e )
        {
        }
        return s;
    }

    public static String asMMSS(long time)
    {
        if( time <= 0 )
            return "not defined";
        String s = "n/a";
        try
        {
            // Minutes and seconds are unaffected by whole-hour zone offsets, so 90,000 ms gives
            // "01:30"; durations of an hour or more wrap around.
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
            s = sdf.format(new Date(time));
        } catch( Exception e )
        {
        }
        return s;
    }

    public static String formatDate(long time, String string)
    {
        String s = "n/a";
        try
        {
            // An invalid pattern makes the SimpleDateFormat constructor throw
            // IllegalArgumentException, which is caught and gives "n/a".
            SimpleDateFormat sdf = new SimpleDateFormat(string);
            s = sdf.format(new Date(time));
        } catch( Exception e )
        {
        }
        return s;
    }

    public static String formatDate(Date time, String string)
    {
        String s = "n/a";
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(string);
            // A null date makes format throw; that is caught here too and gives "n/a".
            s = sdf.format(time);
        } catch( Exception e )
        {
        }
        return s;
    }

    public static Element getFirstElementByTagName(Document doc, String name)
    {
        List<Element> result = new ArrayList<Element>();

        // Every match is copied before the first is taken. With no match, get(0) throws
        // IndexOutOfBoundsException.
        NodeList l = doc.getElementsByTagName(name);
        for( int i = 0; i < l.getLength(); i++ )
        {
            // getElementsByTagName returns only element nodes, so this cast cannot fail.
            result.add((Element) l.item(i));
        }
        return result.get(0);
    }

    public static List<Element> getElementByTagName(Element e, String name)
    {
        List<Element> result = new ArrayList<Element>();

        // Matches all descendants at any depth, not just direct children, in document order; no
        // match gives an empty list.
        NodeList l = e.getElementsByTagName(name);
        for( int i = 0; i < l.getLength(); i++ )
        {
            result.add((Element) l.item(i));
        }
        return result;
    }


    public static String readFileAsString(String absolutePath, String encoding) throws IOException
    {
        byte[] buffer = new byte[4096];
        int count;
        ByteArrayOutputStream toret = new ByteArrayOutputStream();

        // Uses a fixed 4096-byte buffer and the same stop rule as readStream; the finally block
        // closes the file even when a read throws.
        FileInputStream read = new FileInputStream(absolutePath);
        try
        {
            while( true )
            {
                count = read.read(buffer);
                if( count <= 0 && read.available() <= 0 )
                    break;
                if( count > 0 )
                {
                    toret.write(buffer, 0, count);
                }
            }
        } finally
        {
            if( read != null )
                read.close();
        }
        // Same decoding rule as readStreamAsString: a null encoding uses the platform default
        // charset.
        String result = encoding != null ? new String(toret.toByteArray(), encoding) : new String(toret.toByteArray());
        return result;
    }

    /**
     * VRATI volne miesto na externom flash disk v MB zaokruhlenych na cele cisla
     *
     * @return volne miesto v MB, 0 ak nie je external storage zapisovatelne
     */
    public static long getExternalStorageFreeSpaceMB()
    {
        // Also returns 0 when the storage is mounted read-only, because only MEDIA_MOUNTED counts
        // as writable.
        if( !Tools.isSDCardWritable() )
            return 0;

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are cast to long so the product cannot overflow int. A negative product is
        // reported as 10000 MB; otherwise the bytes are floor-divided by 1048576, so 5,368,709,120
        // bytes gives 5120.
        long sdAvailSize = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        // One binary megabyte equals 1,048,576 bytes
        sdAvailSize = sdAvailSize < 0 ? 10000 : sdAvailSize / 1048576;
        return sdAvailSize;
    }

    /**
     * VRATI volne miesto na externom flash disk v kB zaokruhlenych na cele cisla
     *
     * @return volne miesto v kB, 0 ak nie je external storage zapisovatelne
     */
    public static long getExternalStorageFreeSpaceKB()
    {
        if( !Tools.isSDCardWritable() )
            return 0;

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long sdAvailSize = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        // The KB version reports a negative product as 10240000 and otherwise floor-divides by
        // 1024: 5,368,709,120 bytes gives 5,242,880.
        sdAvailSize = sdAvailSize < 0 ? 10240000 : sdAvailSize / 1024;
        return sdAvailSize;
    }

    public static boolean parseBool(String value)
    {
        boolean toret = false;
        try
        {
            if( value != null )
            {
                // "yes" and "true" in any case, and exactly "1", give true. Boolean.parseBoolean
                // below is true only for "true", which is already handled, so every other value,
                // such as "on", "Y" or " true" with a space, gives false.
                if( "yes".equalsIgnoreCase(value) )
                    toret = true;
                else if( "true".equalsIgnoreCase(value) )
                    toret = true;
                else if( "1".equals(value) )
                    toret = true;
                else
                    toret = Boolean.parseBoolean(value);
            }
        } catch( Exception e )
        {
            toret = false;
        }
        return toret;
    }

    public static String format(Document doc)
    {
        try
        {
            // The default JAXP transformer is used with indenting turned on. Any checked exception
            // from creating it or from transform is rethrown as a RuntimeException.
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.INDENT, "yes");
            Writer out = new StringWriter();
            StreamResult result = new StreamResult(out);
            DOMSource source = new DOMSource(doc);
            tf.transform(source, result);
            String xmlString = result.getWriter().toString();
            return xmlString;
        } catch( Exception e )
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Vypocita percentualnu cast z celku
     *
     * @param total          celok
     * @param percents,      kolko percent
     * @return vrati percentualnu cast z celku
     */
    public static int percent(int total, int percents)
    {
        // Integer math truncates: percent(7, 50) is 350 / 100, which gives 3.
        return (total * percents) / 100;
    }

    /**
     * Vypocita percentualnu cast z celku
     *
     * @param total          celok
     * @param percents,      kolko percent
     * @return vrati percentualnu cast z celku
     */
    public static float percent(float total, float percents)
    {
        // The float version keeps the fraction: percent(7f, 50f) gives 3.5.
        return (total * percents) / 100.f;
    }

    /**
     * @return true ak je external storage pripojene len na citanie
     */
    public static boolean isSDCardReadOnly()
    {
        // True only for a read-only mount; a writable mount gives false here.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    /**
     * @return true ak je external storage pripojene na zapis
     */
    public static boolean isSDCardWritable()
    {
        // Only a state of MEDIA_MOUNTED counts; read-only, removed or shared storage all give
        // false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static LinearLayout.LayoutParams getLinearLayoutParams(int w, int h)
    {
        // w and h are pixel sizes or the MATCH_PARENT and WRAP_CONTENT constants.
        return new LinearLayout.LayoutParams(w, h);
    }

    public static void copyStream(InputStream read, OutputStream write, int maxread) throws IOException
    {
        byte[] buffer = new byte[maxread];
        int count;
        // Copying stops at the first read that returns 0 or -1; neither stream is flushed or
        // closed here, so the caller owns both.
        while( (count = read.read(buffer)) > 0 )
        {
            write.write(buffer, 0, count);
        }

    }

    public static void copyFile(File fin, File fout)
    {
        FileInputStream read = null;
        FileOutputStream write = null;
        try
        {
            read = new FileInputStream(fin);
            write = new FileOutputStream(fout);
            // FileOutputStream truncates fout before copying, which uses 64000-byte chunks. Errors
            // are logged, not thrown, so the caller cannot tell whether a copy failed or was only
            // partly written.
            copyStream(read, write, 64000);
        } catch( Exception e )
        {
            Logger.error(e);
        } finally
        {
            // Each close has its own try, so a failure closing the input does not stop the output
            // from being closed.
            try
            {
                if( read != null )
                {
                    read.close();
                }
            } catch( Exception e )
            {
            }
            try
            {
                if( write != null )
                {
                    write.close();
                }
            } catch( Exception e )
            {
            }
        }
    }

    public static void encrypt(FileInputStream fis, FileOutputStream fos, int buffLen) throws IOException, NoSuchAlgorithmException,
    NoSuchPaddingException, InvalidKeyException
    {
        // The key is the first 32 characters of the literal, turned into bytes with the platform
        // default charset. decrypt builds it the same way, so a file can be read back only with
        // the same literal and charset.
        SecretKeySpec sks = new SecretKeySpec(("REPLACE_WITH_32_BYTE_SECRET_KEY_".substring(0, 32).getBytes()), "AES");
        // decrypt requests the same "AES" transformation, so both directions use the same provider
        // defaults for mode and padding.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        CipherOutputStream cos = new CipherOutputStream(fos, cipher);
        int b;
        byte[] d = new byte[buffLen];
        // Reads from fis in buffLen chunks until end of stream; each chunk is encrypted as it
        // passes through the cipher stream into fos.
        while( (b = fis.read(d)) != -1 )
        {
            cos.write(d, 0, b);
        }
        cos.flush();
        // Closing the cipher stream writes the final padded block and closes fos; without it the
        // end of the ciphertext would be missing. Both streams are closed only on success, so
        // after an exception the caller must close them.
        cos.close();
        fis.close();
    }

    public static void decrypt(FileInputStream fis, FileOutputStream fos, int buffLen) throws IOException, NoSuchAlgorithmException,
    NoSuchPaddingException, InvalidKeyException
    {
        SecretKeySpec sks = new SecretKeySpec(("REPLACE_WITH_32_BYTE_SECRET_KEY_".substring(0, 32).getBytes()), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        CipherInputStream cis = new CipherInputStream(fis, cipher);
        int b;
        byte[] d = new byte[buffLen];
        // Bytes are decrypted as they are read through the cipher stream; a wrong key or damaged
        // data surfaces as an IOException from read.
        while( (b = cis.read(d)) != -1 )
        {
            fos.write(d, 0, b);
        }
        fos.flush();
        // Both streams passed in are closed here on success; closing cis also closes fis.
        fos.close();
        cis.close();
    }

    public static void setVisibilityFromBG(Activity activity, final View v, final int visibility)
    {
        // Safe to call from a background thread because the change is posted to the UI thread;
        // when already on the UI thread, runOnUiThread runs it immediately.
        activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                v.setVisibility(visibility);
            }
        });
    }

    /**
     * po layoute opravi sirku view na <br>
     * - min, ak je sirka mensia ako MIN <br>
     * - max, ak je sirka vacsia ako MAX
     *
     * @param tv
     *            view
     * @param MIN
     *            pre min sirku
     * @param MAX
     *            pre max sirku
     */
    public static void fixWidthOfView(final View tv, final double MIN, final double MAX)
    {
        ViewTreeObserver watchdog = tv.getViewTreeObserver();
        // A dead observer registers nothing, so the width is never adjusted.
        if( watchdog.isAlive() )
        {
            watchdog.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout()
                {
                    try
                    {
                        // The listener removes itself first so it runs only once; the
                        // setLayoutParams call below starts another layout pass that would
                        // otherwise call it again.
                        tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } catch( Exception e )
                    {

                    }
                    // nastavi sirku do intervalu min/max
                    if( (tv.getWidth() < MIN) || (tv.getWidth() > MAX) )
                    {
                        // Values are truncated to int: with MIN 100.0 and MAX 300.0, a measured
                        // width of 350 is set to 300, and a width of 80 is set to 100.
                        ViewGroup.LayoutParams x = tv.getLayoutParams();
                        if( tv.getWidth() < MIN )
                        {
                            x.width = (int) MIN;
                            tv.setLayoutParams(x);
                        } else if( tv.getWidth() > MAX )
                        {
                            x.width = (int) MAX;
                            tv.setLayoutParams(x);
                        }
                    }
                }
            });
        }
    }

    public static void invokeEmail(final String subject, final String msg, Context activity, boolean useHTML_body, String sendToEmail)
    {
        try
        {
            // Only apps whose package name or activity class name, lowercased, contains "mail" are
            // offered in the chooser.
            String nameApp = "mail";
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            // The query uses message/rfc822 to find email-capable activities, while each targeted
            // intent built below carries text/html or text/plain.
            share.setType("message/rfc822");
            List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);
            if( !resInfo.isEmpty() )
            {
                for( ResolveInfo info : resInfo )
                {
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    if( useHTML_body )
                        targetedShare.setType("text/html");
                    else
                        targetedShare.setType("text/plain");

                    // len aplikacie, ktore maju v nazve balika alebo aktivity "mail"
                    if( info.activityInfo.packageName.toLowerCase().contains(nameApp) ||
                    info.activityInfo.name.toLowerCase().contains(nameApp) )
                    {
                        if( sendToEmail != null )
                            targetedShare.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{sendToEmail});
                        targetedShare.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                        // With useHTML_body set, Html.fromHtml turns msg into styled text before
                        // it is attached.
                        targetedShare.putExtra(android.content.Intent.EXTRA_TEXT,
                        useHTML_body ? (CharSequence) Html.fromHtml(msg) : (CharSequence) msg);

                        // setPackage ties each intent to one app, so the chooser lists only the
                        // filtered apps.
                        targetedShare.setPackage(info.activityInfo.packageName);
                        targetedShareIntents.add(targetedShare);
                    }
                }

                // The first targeted intent becomes the chooser's main entry and the rest go in
                // EXTRA_INITIAL_INTENTS. If no app matched "mail", remove(0) throws
                // IndexOutOfBoundsException, which is logged, and no chooser appears; an empty
                // query result returns silently.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), activity.getString(R.string.select));
                chooserIntent
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                activity.startActivity(chooserIntent);
                return;
            }
        } catch( Exception e )
        {
            Logger.error(e);
        }
    }

    /**
     * Spusti runnable po najblizsom layoute view.
     *
     * @param view     view, na ktorého layout sa caka
     * @param runnable runnable, ktory bude spusteny
     */
    public static void runAfterLayout(final View view, final Runnable runnable)
    {
        ViewTreeObserver watchdog = view.getViewTreeObserver();
        // If the observer is dead, nothing is registered and the runnable never runs.
        if( watchdog.isAlive() )
        {
            watchdog.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout()
                {
                    // Remove the registered listener and run the Runnable
                    // once the UI layout routine is done
                    try
                    {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } catch( Exception e )
                    {

                    }
                    try
                    {
                        // Runs on the UI thread inside the layout pass; any exception from the
                        // runnable is swallowed without logging.
                        runnable.run();
                    } catch( Exception e )
                    {

                    }
                }
            });
        }
    }

    /**
     * Porovna velkostnu kategoriu displeja (spodne 4 bity screenLayout) s pozadovanou velkostou.
     *
     * @param myFlags    screenLayout flagy
     * @param acceptFlg  pozadovana velkost (Configuration.SCREENLAYOUT_SIZE_*)
     * @return true ak sedi, inak false
     */
    public static boolean isScreen(int myFlags, int acceptFlg)
    {
        // SCREENLAYOUT_SIZE_MASK keeps only the size bits: SIZE_LARGE (3) combined with LONG_YES
        // (0x20) is 0x23, which masks to 3 and matches SIZE_LARGE.
        return (myFlags & Configuration.SCREENLAYOUT_SIZE_MASK) == acceptFlg;
    }

    public static boolean isBrightColor(int color)
    {
        final int redMask = 0xFF, greenMask = 0xFF, blueMask = 0xFF;
        final int greenShift = 8, blueShift = 16;

        int R, G, B;

        // Alpha is ignored. The byte labelled red here is the lowest byte, which holds blue in
        // Android colour ints, but the average is the same whatever the labels.
        R = color & redMask;
        G = (color >> greenShift) & greenMask;
        B = (color >> blueShift) & blueMask;

        int ln;

        ln = (R + G + B) / 3;

        // Integer average of the three bytes: 0xFF808080 averages exactly 128 and gives false,
        // while 0xFF818181 averages 129 and gives true.
        return ln > 128;
    }

    /**
     * nastavi sirku aj vysku dokopy
     *
     * @param v      view
     * @param width  sirka
     * @param height vyska
     */
    public static void setSize(View v, int width, int height)
    {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = width;
        lp.height = height;
        v.setLayoutParams(lp);
    }


    /**
     * Oreze indikator teploty zhora podla aktualnej teploty.
     * Ponecha sa spodna cast s vyskou ((t + 20) / 45) * 0.88 z povodnej vysky, teplota sa zdola obmedzi na -20.
     */
    public static Bitmap cropTempImage(Bitmap orig, float real_temp)
    {
        float y = 45.0f;
        // Temperatures of 24.75 or more return the bitmap unchanged. At 5 degrees, x is 25, perc
        // is 25/45 = 0.5556 and height_crop is 0.4889, so a 200-pixel-high image keeps its bottom
        // 97 rows.
        if( !(real_temp >= 24.75) )
        {
            float tmp = real_temp;
            if( tmp < -20.f )
                tmp = -20.f;
            float x = tmp - -20.f;
            float perc = (x) / y;
            float height_crop = (float) ((perc) * 0.88);

            if( height_crop < 0 )
                height_crop = 0.0f;

            if( !(height_crop >= 0.99) )
            {
                int newH = (int) (orig.getHeight() * height_crop);
                // At or below -20 degrees height_crop is 0, so at least one row is kept; a zero
                // height would make createBitmap throw.
                if( newH < 1 )
                    newH = 1;
                // Cuts the bottom strip into a new bitmap starting newH rows above the bottom
                // edge; orig itself is not modified.
                orig = Bitmap.createBitmap(orig, 0, orig.getHeight() - newH, orig.getWidth(), newH);
            }
        }

        return orig;
    }

    public static long getNumericVal(JSONObject o, String key)
    {
        long val = 0;
        try
        {
            // getLong already converts numeric strings such as "42" and truncates decimals. A
            // missing key, JSON null or non-numeric text all fall through to 0, so a 0 result
            // cannot be told apart from a stored zero.
            val = o.getLong(key);
        } catch( Exception e )
        {
            String strVal = o.optString(key, null);
            if( strVal != null )
            {
                try
                {
                    val = Long.valueOf(strVal).longValue();
                } catch( Exception _e )
                {
                }
            }
        }
        return val;
    }
}
