/*
 * Collects the app's data from HTTP JSON feeds, from an XML export converted to JSON, and from
 * bundled asset files, and keeps the parsed results in instance fields that the getters expose.
 * The ensure* methods are the entry points. Each one fetches or reads its source, swallows
 * failures, and usually replaces a field only when the new value parsed, so a failed refresh tends
 * to leave earlier data in place. ensureXmlData has to run before the lift and slope status maps,
 * the sjezdovky/lanovky lists and the panorama list hold anything, and initializeOffline has to
 * run before any call that indexes novinkyCategs. The price-list methods turn freshly fetched JSON
 * into complete HTML strings, and the upload methods call the contest endpoints and return the
 * first object of the JSON array the server answers with.
 */
package cz.galrirex.skiroky;

import android.text.TextUtils;
import android.widget.ImageView;

import cz.galrirex.security.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class DataSource implements IDebugSwitch, Constants, ICache{
	/**
	 * Public constant; the HTML price-list builders below use their own local marg_v with the same
	 * value instead of reading this constant.
	 */
	public static final String CENIKY_HTML_TOP_MARGIN = "4";
	/**
	 * Source of the XML export that ensureXmlData converts to JSON and that processXmlData and
	 * processPanoramaArray walk from the "export"/"country" node downward.
	 */
	private static final String URL_DATA = "http://exports.holidayinfo.cz/xml_export.php?dc=YOUR_EXPORT_KEY";
	/**
	 * Prefix only; downloadAktualniPocasi appends an areal code such as "domky" or "studenov" to
	 * form the full request.
	 */
	private static final String URL_POCASI = "http://www.skiresort.example/json/aktualni-snehove-podminky.php?skiareal=";
	/**
	 * Used here only for getAssets(), so every asset read (JSON, HTML templates, icon PNGs)
	 * depends on this reference being non-null.
	 */
	private MainActivity activity;
	
	public DataSource(MainActivity ctx){
		this.activity = ctx;
	}

	/**
	 * Delegates with forceNet false, so a non-empty pocasi list is reused, while the other two
	 * lists are still refetched.
	 */
	public void ensureAktualneWidgetData(){ ensureAktualneWidgetData(false); }
	/**
	 * Refreshes three fields in order. The pocasi list is refetched only when it is missing, empty
	 * or forced. The forecast and news lists are reassigned on every call, so a failed download
	 * sets them to null even when they held data before.
	 */
	public void ensureAktualneWidgetData(boolean forceNet){
		// pocasi ze skiarealu
		if( pocasi==null || pocasi.isEmpty() || forceNet ){
			// Local list that deliberately shadows the field; the field is touched only after both
			// areals have been tried.
			ArrayList<JSONObject> pocasi = new ArrayList<JSONObject>();
			// Each areal has its own try, so a failure for "domky" does not prevent the "studenov"
			// request.
			try{
				JSONObject o = downloadAktualniPocasi("domky");
	            pocasi.add(o);
			}catch(Exception e){ }
			try{
				JSONObject o = downloadAktualniPocasi("studenov");
				pocasi.add(o);
			}catch(Exception e){ }
			
			// The list is published only when at least one areal succeeded. If only "studenov"
			// succeeds, the field becomes a one-element list, so index 0 is not always "domky".
			if( pocasi.size() > 0 ){
				this.pocasi = pocasi;
			}
			
		}

		// pocasi predpoved
		pocasiPredpoved = downloadPredpovedPocasi(forceNet);
		
		// Like the forecast assignment above it, this overwrites unconditionally:
		// downloadNovinkyHP returns null on any failure, and getNovinkyHP then returns null.
		novinkyHP = downloadNovinkyHP(forceNet);
	}

	/**
	 * Reads two bundled JSON assets. Must run before hasValidNovinkyFor or downloadNovinky, which
	 * index novinkyCategs and would throw NullPointerException while it is unset.
	 */
	public void initializeOffline(){
		{
			try{
	            // The asset is expected to be a JSON array of objects, each with "code" and
	            // "nazev" strings.
	            InputStream in = activity.getAssets().open("novinkyCat.json");
	            JSONArray o =
	                    new JSONArray(
	                            Tools.readStreamAsUTF8(in, 2000));
	            // The field gets a fresh list before filling. If an entry lacks "code" or "nazev",
	            // getString throws and the list keeps only the entries before it. Element [0] is
	            // the code that the news URLs append as the rubrika parameter.
	            novinkyCategs = new ArrayList<String[]>();
	            for (JSONObject x : Tools.toListOfJSONObjs(o)) {
                    novinkyCategs.add(new String[] { x.getString("code"),
                                    x.getString("nazev") });
	            }
			}catch(Exception e){ }
		}

		{
			try{
				InputStream in = activity.getAssets().open("skibus_info.json");
				// On failure skibus_info stays as it was, possibly null, in which case
				// getSkibusZastavky throws NullPointerException.
				skibus_info = new JSONObject(Tools.readStreamAsUTF8(in, 2000));
			}catch(Exception e){}
		}
	}

	/**
	 * Rereads the asset on every call. A read or parse failure leaves the previous kontakty array
	 * untouched.
	 */
	public void ensureKontaktyData(){
		try{
            InputStream in = activity.getAssets()
                    .open("kontakty.json");
            JSONArray o =  new JSONArray(Tools.readStreamAsUTF8(in, 2000));
            this.kontakty = o;
		}catch(Exception e){ }
	}

	/**
	 * Prefetches all four price lists for one areal. Results are discarded; the effect is the
	 * cache writes plus the lastDownload* fields. Each fetch has its own try so one failure
	 * doesn't skip the rest. The day and multi-day lists are fetched only for hlavni=true.
	 */
	public void ensureDataCeniky(boolean prodomky){
		try{
			downloadCenikDenDomky(prodomky, true);
		}catch(Exception e){
		}
		try{
			downloadCenikViceDenniDomky(prodomky, true);
		}catch(Exception e){
		}
		try{
			downloadCenikDomkyBodova(prodomky);
		}catch(Exception e){
		}
		try{
			downloadCenikJednotlivaDomky(prodomky);
		}catch(Exception e){
		}
	}
	
	/**
	 * Builds exactly the URL that downloadNovinky requests for the same category, because the
	 * cache lookup matches on that string. If the two URLs drift apart, this check never finds the
	 * entry. Out-of-range rubrikaIdx throws IndexOutOfBoundsException.
	 */
	public boolean hasValidNovinkyFor(int rubrikaIdx){
		String URL = "http://www.skiresort.example/json/mobilni-novinky.php?pocet=20&offset=0&rubrika=" + novinkyCategs.get(rubrikaIdx)[0];
		
    	
    	// False both when no entry exists for this tier and when the entry's valid flag is false.
    	HTTPCache.TimedData td = MainActivity.httpCache().getCachedRequest(URL, TIER_NOVINKY);
    	return td!=null && td.valid;
	}

	/**
	 * Runs only when nothing is loaded or forceNet is set. Data flows: fetch, convert XML to JSON,
	 * cache, take export.country, let processXmlData fill the status maps and lastchange time,
	 * then fetch the separate slope and lift lists. A failed fetch leaves jsonObj null, so the
	 * dereference below throws into the second catch and no field changes.
	 */
	public void ensureXmlData(boolean forceNet){
		if( xmldata==null || forceNet ){
			JSONObject jsonObj = null;
    		try{
                HTTPCache.TimedData td = Tools
                        .getResponseDontCache(
                                URL_DATA, TIER_DYNAMIC_CONTENT);
    			// org.json's XML converter turns elements into nested objects and attributes into
    			// keys; processXmlData and processPanoramaArray depend on the resulting key names.
    			jsonObj = XML.toJSONObject(td.utf8data);
    			// Tools.cache is reached only after the body converted from XML, so a body that
    			// fails conversion never gets there.
    			Tools.cache(td, TIER_DYNAMIC_CONTENT);
    		}catch(Exception e){
    		}
            try {
                JSONObject o = jsonObj.getJSONObject("export")
                        .getJSONObject("country");
                // xmldata is assigned before processXmlData runs. If processing throws partway,
                // xmldata already holds the new export while the status maps may be only partly
                // updated and the slope and lift downloads are skipped.
                xmldata = o;

                processXmlData(xmldata);

                // sjezdovky:
                {
                    // The argument true is passed through; downloadSjezdovky returns null on any
                    // failure.
                    List<JSONObject> sjezdovkyList = Tools.toListOfJSONObjs(downloadSjezdovky(true));
                    // The flag becomes false after a failed fetch, yet the previous sjezdovky list
                    // is kept, so callers can tell stale data from fresh.
                    sjezdovkyOnline = sjezdovkyList != null;
                    if( sjezdovkyOnline ) this.sjezdovky = sjezdovkyList;
                }

                // lanovky:
                {
                    // Same pattern as the slopes: lanovkyOnline reports the latest attempt, and
                    // the lanovky field changes only on success.
                    List<JSONObject> lanovky = Tools.toListOfJSONObjs(downloadLanovky(true));
                    this.lanovkyOnline = lanovky != null;
                    if( lanovkyOnline ){
                        this.lanovky = lanovky;
                    }
                }
			}catch(Exception e){
			}
			
		}
	}

	/**
	 * Forces a full XML refresh when nothing is loaded or forceNet is set, then always rebuilds
	 * panoramaArray from xmldata. If xmldata is still null afterwards, processPanoramaArray throws
	 * into the catch and panoramaArray keeps its old value.
	 */
	public void ensurePanoramaData(boolean forceNet) {
	    try{
	        if( xmldata == null || forceNet ){
	            ensureXmlData(true);
	        }
	        
	        panoramaArray = processPanoramaArray(xmldata);
	    }catch(Exception e){
	    }
    }

	/**
	 * The response must be a JSON array; its first object is returned. An empty array or non-array
	 * body throws, which ensureAktualneWidgetData catches to skip that areal.
	 */
	private JSONObject downloadAktualniPocasi(String areal) throws Exception{
            JSONArray arr = new JSONArray(Tools.getResponse(
                    URL_POCASI + areal,
                    TIER_POCASI));
            JSONObject o = arr.getJSONObject(0);
            return o;
	}

	/**
	 * Fetches a daily forecast under TIER_POCASI. If the fetch fails, json stays null, parsing
	 * then fails, and null is returned. The update-time fields are written only after the body
	 * parsed and contained a "list" array.
	 */
	private List<JSONObject> downloadPredpovedPocasi(boolean forceNet){
        String json = null;
		try{
             json = Tools.getResponse(
                    "http://api.openweathermap.org/data/2.5/forecast/daily?id=3066783&mode=json&units=metric&cnt=6&lang=cz",
                    TIER_POCASI);
		}catch(Exception exc){}

        List<JSONObject> result = null;
        try{
            JSONObject o = new JSONObject(json);
            JSONArray arr = o.getJSONArray("list");

            // Two forms of the same moment: a display string in the device's default locale, e.g.
            // "14:05, 03.02.2025", and epoch milliseconds for arithmetic.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, dd.MM.yyyy", Locale.getDefault());
            pocasiAktualizaceStr = sdf.format(new Date());
            pocasiAktualizace = System.currentTimeMillis();

            result = Tools.toListOfJSONObjs(arr);
		}catch(Exception exc){}
        return result;
    }

	/**
	 * Requests five items under TIER_NOVINKY. Returns null when the fetch fails or the body is not
	 * a JSON array.
	 */
	private List<JSONObject> downloadNovinkyHP(boolean forceNet){
		String json = null;
		try{
            json = Tools.getResponse(
                    "http://www.skiresort.example/json/mobilni-novinky-perex.php?pocet=5",
                    TIER_NOVINKY);
		}catch(Exception exc){}

        List<JSONObject> result = null;
        try{
            JSONArray arr = new JSONArray(json);
            result = Tools.toListOfJSONObjs(arr);
		}catch(Exception exc){}
        return result;
    }

	/**
	 * novinkyCategs must already be loaded, and rubrikaIdx must be in range. The lookup sits
	 * outside the try, so a bad index throws IndexOutOfBoundsException to the caller instead of
	 * returning null. forceNet selects TIER_IMMEDIATE instead of TIER_NOVINKY.
	 */
	public List<JSONObject> downloadNovinky(int rubrikaIdx, boolean forceNet){
        String rubid = novinkyCategs.get(rubrikaIdx)[0];

        List<JSONObject> list = null;
        try{
    		String json = Tools.getResponse(
                    "http://www.skiresort.example/json/mobilni-novinky.php?pocet=20&offset=0&rubrika=" + rubid,
                    forceNet ? TIER_IMMEDIATE : TIER_NOVINKY);
			JSONArray arr = new JSONArray(json);
            list = Tools.toListOfJSONObjs(arr);
        } catch (Exception e) { }
        return list;
    }

	/**
	 * Any idx other than SMER_TAM selects the "zpet" array, e.g. SMER_ZPET or 7. A missing key
	 * throws JSONException.
	 */
	public JSONArray getSkibusZastavky(int idx) throws JSONException {
		JSONArray arr = skibus_info.getJSONArray(idx==SMER_TAM ? "tam" : "zpet");
		return arr;
	}

	/**
	 * Returns up to max rows of the chosen direction, starting at the first departure at or after
	 * the time of day in od and wrapping to the list start. Needs ensureSkibus to have filled the
	 * sorted lists, and od must be non-null: the format call would throw NullPointerException,
	 * which the ParseException catch does not cover.
	 */
	public ArrayList<SkibusRow> getSkibusNextSpoje(int tamZpet, Date od, int max){
        Date od_cas = null;
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		try {
			// Formatting to "HH:mm" and parsing back drops the date and seconds. For example,
			// 14:37:52 on any day becomes 14:37 on the epoch day, the same basis skibusSDF gives
			// SkibusRow.firstTime, so getTime() values compare directly.
			String x = sdf.format(od);
			od_cas = sdf.parse(x);
		} catch (ParseException e) {  }
		// The string was produced by the same pattern, so this null return covers only a parse
		// failure.
		if( od_cas == null ) return null;

        ArrayList<SkibusRow> result = new ArrayList<SkibusRow>();
		{
			ArrayList<SkibusRow> spoje = tamZpet == SMER_TAM ? skibusByTimeTam : skibusByTimeZpet;

			// hledame prvnich 'max' spoju jejichz startTime >= 'od'
            long odTime = od_cas.getTime();
            // Each pass scans the time-sorted list from the start, takes the first row at or after
            // odTime, then moves odTime one second past it. Example rows 08:00, 09:30, 09:30,
            // 11:00 with od 09:00 and max 3: the passes pick 09:30, then 11:00 (the second 09:30
            // is below 09:30:01), then find nothing.
            while( result.size() < max){
                int size1 = result.size();
                for(SkibusRow a: spoje){
                    if( a.firstTime.getTime() >= odTime ){
                        result.add(a);
                        odTime = a.firstTime.getTime() + 1000;
                        break;
                    }
                }
                // Ends the search when a pass added nothing, so the loop terminates even when max
                // exceeds the number of later departures; max ≤ 0 skips the loop entirely.
                if (size1 == result.size()) break; // nevyberu nic :(
            }

            // pripadne doplnime spoji od zacatku seznamu
            int x = 0;
            // Tops the result up from index 0 in order, ignoring od. Continuing the example, 08:00
            // is appended, giving 09:30, 11:00, 08:00.
            while( result.size() < max && x < spoje.size() ){
                result.add(spoje.get(x++));
            }
		}
		
		return result;
	}

	// geters/seters:
	public JSONArray getKontakty() { return kontakty; }
	public ArrayList<PanoramaRec> getPanoramaArray() { return panoramaArray; }
	public List<JSONObject> getNovinkyHP() { return novinkyHP; }
	/**
	 * Returns the live map itself, so changes a caller makes appear here, and later processXmlData
	 * runs update what the caller holds.
	 */
	public HashMap<String, PlaceState> getStavLanovek() { return stavLanovek; }
	public HashMap<String, PlaceState> getStavSjezdovek() { return stavSjezdovek; }
	/**
	 * Null for an unknown id and for any id before ensureXmlData has processed an export.
	 */
	public PlaceState getStavLanovky(String id) { return stavLanovek.get(id); }
	public PlaceState getStavSjezdovky(String id) { return stavSjezdovek.get(id); }
	/**
	 * False both for a closed lift and for an id the export never listed.
	 */
	public boolean isLanovkaOpen(String id){ PlaceState ps = getStavLanovky(id); return ps!=null && ps.running;}
	/**
	 * Same rule for slopes: false when the id is unknown or the state is not running.
	 */
	public boolean isSjezdovkaOpen(String id){ PlaceState ps = getStavSjezdovky(id); return ps!=null && ps.running;}
	public List<JSONObject> getSjezdovky() { return sjezdovky; }
	public List<JSONObject> getLanovky() { return lanovky; }
	public List<JSONObject> getPocasiPredpoved(){ return pocasiPredpoved; }
	public ArrayList<JSONObject> getPocasi(){ return pocasi; }
	public ArrayList<String[]> getNovinkyCategs() { return novinkyCategs; }

	// privates:
	private void processXmlData(JSONObject xml) throws Exception{
        // Reads country.region.location. loc_slopes.slope and loc_lifts.lift become PlaceState
        // entries keyed by id, and loc_slopes.lastchange becomes xmlDataAktualizace. Slope fields
        // are read leniently with opt*, while lift fields use get*, so a lift missing name,
        // status_text or status_code aborts the rest of the lifts.
        JSONArray arr;
        SimpleDateFormat sdf_lastchange = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

        // SJEZDOVKY
            JSONObject slopes;
            {
                slopes = xml
                        .getJSONObject("region")
                        .getJSONObject("location")
                        .getJSONObject("loc_slopes");
                arr = slopes.getJSONArray("slope");

                for (JSONObject o : Tools.toListOfJSONObjs(arr)) {

                    // optInt gives 0 when "id" is missing or not numeric. Then the raw string is
                    // used: "12" stays "12" via the number, "A3" falls back to "A3", and an id of
                    // 0 falls back to optString, which also gives "0".
                    int idi = o.optInt("id");
                    String idd = idi == 0 ? o.optString("id"):Integer.toString(idi);
                    String name = o.optString("name");
                    // Lowercased only for slopes; lift status text is stored as received. Both
                    // running checks compare ignoring case anyway.
                    String stat = o.optString("status_text").toLowerCase();
                    int statcode = o.optInt("status_code");

                    PlaceState ps = new PlaceState();
                    ps.id = idd;
                    ps.name = name;
                    ps.json = o;
                    ps.statcode = statcode;
                    ps.stat = stat;
                    // A slope counts as running on status code 2 or on that exact status text, so
                    // the text alone is enough even when the code is something else.
                    ps.running = statcode == 2 || "Otev\u0159ena".equalsIgnoreCase(stat);
                    // put replaces an earlier entry with the same id. The map is never cleared, so
                    // ids that disappear from a newer export keep their last state.
                    stavSjezdovek.put(idd, ps);
                }

                // getLong runs outside the inner try: a missing lastchange throws out of
                // processXmlData before any lift is processed. The 14-digit value is read as
                // yyyyMMddHHmmss digits.
                String l_ch = String.valueOf(slopes.getLong("lastchange"));
                try {
                    // Only the parse and format are guarded; on failure both xmlDataAktualizace
                    // fields keep their previous values.
                    xmlDataAktualizace = sdf_lastchange.parse(l_ch);

                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, dd.MM.yyyy", Locale.getDefault());
                    xmlDataAktualizaceStr = sdf.format(xmlDataAktualizace);
                } catch (Exception e) {
                }
            }

            // LANOVKY
            {
                // The lifts section repeats the slopes walk on the loc_lifts sibling node with the
                // same id derivation.
                JSONObject lifts = xml.getJSONObject("region").getJSONObject(
                        "location").getJSONObject("loc_lifts");
                arr = lifts.getJSONArray("lift");

                for (JSONObject o : Tools.toListOfJSONObjs(arr)) {

                    int idi = o.optInt("id");
                    String idd = idi == 0 ? o.optString("id") : Integer
                            .toString(idi);
                    String name = o.getString("name");
                    String stat = o.getString("status_text");
                    int statcode = o.getInt("status_code");

                    PlaceState ps = new PlaceState();
                    ps.id = idd;
                    ps.name = name;
                    ps.json = o;
                    ps.statcode = statcode;
                    ps.stat = stat;
                    // Lifts count as running on status code 1, while slopes use 2. Each matching
                    // status text also counts, ignoring case.
                    ps.running = (statcode == 1 || "v provozu"
                            .equalsIgnoreCase(stat));
                    stavLanovek.put(idd, ps);

                }
            }

		}

	/**
	 * Builds one PanoramaRec per camera under loc_cams.cam. Tools.toList yields raw elements, so
	 * non-object entries are skipped. Each camera has its own try: one missing media, last_image,
	 * name, link or temp is dropped while the others are kept. Returns a possibly empty list;
	 * throws only when the path down to "cam" is absent.
	 */
	private ArrayList<PanoramaRec> processPanoramaArray(JSONObject data) throws Exception {
	    JSONArray arr = data.getJSONObject("region").getJSONObject("location").getJSONObject("loc_cams").getJSONArray("cam");

	    ArrayList<PanoramaRec> retArr = new ArrayList<DataSource.PanoramaRec>();
	    for(Object o: Tools.toList(arr)){
	        if( o instanceof JSONObject ){
                try {
                    PanoramaRec rec = new PanoramaRec();
                    JSONObject ob = (JSONObject) o;

                    rec.cam_id = ob.optString("id");
                    JSONObject media = ob.getJSONObject("media");
                    JSONObject lastImage = media.getJSONObject("last_image");
                    rec.lastImageTime = lastImage.optString("datetime");
                    rec.name = ob.getString("name").trim();
                    rec.image = lastImage.getString("link").trim();
                    // Size is optional. hasImgSize is true only when both dimensions are positive,
                    // e.g. 1280 × 0 leaves it false.
                    try {
                        rec.imgW = lastImage.getInt("width");
                        rec.imgH = lastImage.getInt("height");
                        rec.hasImgSize = rec.imgW > 0 && rec.imgH > 0;
                    } catch (Exception e) {
                    }
                    // getDouble throws when "temp" is missing, which drops the whole camera
                    // through the outer catch.
                    rec.temperature = lastImage.getDouble("temp"); // v jedne desetinne
                    // Missing sealevel defaults to 0 instead of dropping the camera.
                    rec.seaLevel = ob.optInt("sealevel", 0);
                    rec.hasVideo = media.has("last_video");
                    // The three reads share the path last_video.videofile[0]. If that path breaks,
                    // the catch turns hasVideo off and the camera stays in the list without video.
                    if (rec.hasVideo) {
                        try {
                            rec.videoUrl = media.getJSONObject("last_video")
                                    .getJSONArray("videofile")
                                    .getJSONObject(0)
                                    .getString("alt_link").trim();
                            rec.videoMimeType = media.getJSONObject("last_video")
                                    .getJSONArray("videofile")
                                    .getJSONObject(0)
                                    .optString("mime-type").trim();
                            rec.videoType = media.getJSONObject("last_video")
                                    .getJSONArray("videofile")
                                    .getJSONObject(0)
                                    .optString("format").trim();
                        } catch (Exception e) {
                            e.printStackTrace();
                            rec.hasVideo = false;
                        }
                    }
                    retArr.add(rec);
                } catch (Exception e) {
                }
            }
        }

	    return retArr;
    }

	/**
	 * Probes the cache for the same URL that downloadCenikDenDomky builds, so both format strings
	 * must stay identical. For example, prodomky=false, hlavni=true yields
	 * skiareal=studenov&sezona=hlavni. True means only that an entry exists for the given
	 * arguments, not that a new download ran.
	 */
	private boolean downloadCenikDenDomky_cached(boolean prodomky, boolean hlavni) {
        final String URL = String
                .format("http://www.skiresort.example/json/casove-jizdenky-v-jednom-dni.php?skiareal=%s&sezona=%s",
                        prodomky ? "domky" : "studenov", hlavni ? "hlavni"
                                : "vedlejsi");

        HTTPCache.TimedData td = MainActivity.httpCache()
                .getCachedRequest(URL, 1L, true);
        return (td != null);
    }

	/**
	 * Last array that parsed successfully. A later failure does not clear it.
	 */
	public JSONArray lastDownloadCenikDenDomky_json;
	/**
	 * Called by ensureDataCeniky and on every HTML build, so each built page reflects a new
	 * request. Returns null on any failure. Tools.cache runs only after the body parsed as a JSON
	 * array.
	 */
	private JSONArray downloadCenikDenDomky(boolean prodomky,
            boolean hlavni) {
        JSONArray result = null;
		try{
            final String URL = String.format(
                    "http://www.skiresort.example/json/casove-jizdenky-v-jednom-dni.php?skiareal=%s&sezona=%s",
                    prodomky ? "domky" : "studenov",
                    hlavni ? "hlavni" : "vedlejsi");
            HTTPCache.TimedData td = Tools.getResponseDontCache(URL, TIER_CENIKY);
            result = new JSONArray(td.utf8data);
            Tools.cache(td, TIER_CENIKY);

            lastDownloadCenikDenDomky_json = result;
		}catch(Exception exc){
		    exc.printStackTrace();
		    result = null;
		}

        return result;
	}

	/**
	 * Cache probe for the multi-day price list. Its URL must match the one in
	 * downloadCenikViceDenniDomky exactly.
	 */
	private boolean downloadCenikViceDenniDomky_cached(boolean prodomky,
            boolean hlavni) {
        final String URL = String
                .format("http://www.skiresort.example/json/casove-jizdenky.php?skiareal=%s&sezona=%s",
                        prodomky ? "domky" : "studenov", hlavni ? "hlavni"
                                : "vedlejsi");

        HTTPCache.TimedData td = MainActivity.httpCache()
                .getCachedRequest(URL, 1L, true);
        return (td != null);
    }

	/**
	 * Last multi-day array that parsed, kept across later failures.
	 */
	public JSONArray lastDownloadCenikViceDenniDomky;
	/**
	 * Same flow as the one-day price download: fetch, parse, cache, remember; null on failure.
	 */
	private JSONArray downloadCenikViceDenniDomky(boolean prodomky, boolean hlavni) {
		JSONArray result = null;
		try{
            final String URL = String.format(
                    "http://www.skiresort.example/json/casove-jizdenky.php?skiareal=%s&sezona=%s",
                    prodomky ? "domky" : "studenov",
                    hlavni ? "hlavni" : "vedlejsi");
            HTTPCache.TimedData td = Tools.getResponseDontCache(URL, TIER_CENIKY);
            result = new JSONArray(td.utf8data);
            Tools.cache(td, TIER_CENIKY);

            lastDownloadCenikViceDenniDomky = result;
		}catch(Exception exc){
            exc.printStackTrace();
            result = null;
		}

        return result;
	}

	/**
	 * Cache probe for the single-ride price list, keyed by areal only; there is no season
	 * parameter.
	 */
	private boolean downloadCenikJednotlivaDomky_cached(boolean prodomky) {
        final String URL = String
                .format("http://www.skiresort.example/json/jednotliva-jizda.php?skiareal=%s",
                        prodomky ? "domky" : "studenov");

        HTTPCache.TimedData td = MainActivity.httpCache()
                .getCachedRequest(URL, 1L, true);
        return (td != null);
    }

	/**
	 * Returns the parsed array or null. No last-result field is kept for this list.
	 */
	private JSONArray downloadCenikJednotlivaDomky(boolean prodomky) {

        JSONArray result = null;
		try{
            final String URL = String.format(
                    "http://www.skiresort.example/json/jednotliva-jizda.php?skiareal=%s",
                    prodomky ? "domky" : "studenov");

            HTTPCache.TimedData td = Tools.getResponseDontCache(URL, TIER_CENIKY);
            result = new JSONArray(td.utf8data);
            Tools.cache(td, TIER_CENIKY);
        }catch(Exception exc){ result = null; }
        return result;
	}

	/**
	 * Cache probe for the points price list; its URL must match the one in
	 * downloadCenikDomkyBodova.
	 */
	private boolean downloadCenikDomkyBodova_cached(boolean prodomky) {
        String URL = String
                .format("http://www.skiresort.example/json/bodova-jizdenka.php?skiareal=%s",
                        prodomky ? "domky" : "studenov");

        HTTPCache.TimedData td = MainActivity.httpCache()
                .getCachedRequest(URL, 1L, true);
        return (td != null);
	}

	/**
	 * The array is returned as it is, and getHTMLCenikBodovaDomky iterates its top-level objects
	 * directly.
	 */
	private JSONArray downloadCenikDomkyBodova(boolean prodomky) {
        JSONArray result = null;
		try{
            String URL = String.format(
                    "http://www.skiresort.example/json/bodova-jizdenka.php?skiareal=%s",
                    prodomky ? "domky" : "studenov");

            HTTPCache.TimedData td = Tools.getResponseDontCache(URL, TIER_CENIKY);
            result = new JSONArray(td.utf8data);
            Tools.cache(td, TIER_CENIKY);

        }catch(Exception exc){ result = null; }
        return result;
	}

	/**
	 * true selects the horni-domky explanation page, false the studenov page. Both
	 * ensureCenikVysvetlivky and getCenikVysvetlivkyHTML derive their request from this.
	 */
	public String getCenikVysvetlivkyURL(boolean horniDomky){
        final String urlPrefix = "http://www.skiresort.example/json/";
        return urlPrefix
                + (horniDomky ? "vysvetlivky-horni-domky.html" : "vysvetlivky-studenov.html");
    }

	/**
	 * Requests both explanation pages under TIER_CENIKY, each in its own try so one failure does
	 * not skip the other.
	 */
	public void ensureCenikVysvetlivky(){
		try{
			MainActivity.httpCache().httpReq(getCenikVysvetlivkyURL(false), TIER_CENIKY, true );
		}catch(Exception e){}
		try{
			MainActivity.httpCache().httpReq(getCenikVysvetlivkyURL(true), TIER_CENIKY, true);
		}catch(Exception e){}
	}

	/**
	 * Unlike the price downloads, failures propagate to the caller, which must handle the
	 * Exception.
	 */
	public String getCenikVysvetlivkyHTML(boolean prodomky) throws Exception{
        HTTPCache.TimedData td = MainActivity.httpCache().httpReqUtf8(getCenikVysvetlivkyURL(prodomky), TIER_CENIKY, true);
        return td.utf8data;
	}

	/**
	 * Loads parkingD.html when prodomky is true, otherwise parkingS.html, and substitutes ${...}
	 * placeholders with sizes for the screen class. Example: a large screen without prodomky maps
	 * ${w_main} to "160", a small screen with prodomky maps ${w70} to "68". Placeholders missing
	 * from the table stay literally in the HTML. Asset read errors propagate as IOException.
	 */
	public String getHtmlParkovani(boolean prodomky, boolean large_screen) throws IOException
    {

        HashMap<String, String> sizeTable = new HashMap<String, String>();

        // Only the vertical margin placeholder is set outside the branch, because it is the only
        // one whose value does not also depend on prodomky.
        sizeTable.put("${marg_v}", large_screen?"40":"0");

        if( large_screen ){
            String param11px = "16";
            String param14px = "20";
            String param16px = "24";
            String paramw70 = "140";
            String paramw80 = "140";
            String paramwMain = "300";
            // Large screens override the three column widths for the non-domky page, e.g.
            // ${w_main} becomes "160" instead of "300".
            if( !prodomky ){
                paramw70 = "160";
                paramw80 = "160";
                paramwMain = "160";
            }

            String param_h_header = "50";
            String paramh30 = "80";
            String paramh50 = "80";

            sizeTable.put("${11px}", param11px);
            sizeTable.put("${14px}", param14px);
            sizeTable.put("${16px}", param16px);
            sizeTable.put("${w70}", paramw70);
            sizeTable.put("${w80}", paramw80);
            sizeTable.put("${w_main}", paramwMain);
            sizeTable.put("${h_head}", param_h_header);
            sizeTable.put("${h30}", paramh30);
            sizeTable.put("${h50}", paramh50);

        }else{
            String param11px = "13";
            String param14px = "15";
            String param16px = "16";
            String paramw70 = "68";
            String paramw80 = "80";
            String paramwMain = "102";
            // Same idea on small screens, with closer values, e.g. ${w_main} "100" instead of
            // "102".
            if( !prodomky ){
                paramw70 = "70";
                paramw80 = "80";
                paramwMain = "100";
            }

            String param_h_header = "30";
            String paramh30 = "50";
            String paramh50 = "50";

            sizeTable.put("${11px}", param11px);
            sizeTable.put("${14px}", param14px);
            sizeTable.put("${16px}", param16px);
            sizeTable.put("${w70}", paramw70);
            sizeTable.put("${w80}", paramw80);
            sizeTable.put("${w_main}", paramwMain);
            sizeTable.put("${h_head}", param_h_header);
            sizeTable.put("${h30}", paramh30);
            sizeTable.put("${h50}", paramh50);
        }

        String s;
        if (prodomky) {
            s = Tools.readStreamAsUTF8(activity.getAssets().open("parkingD.html"),
                    4000);
            // String.replace is literal, not regex, so "$" and braces need no escaping. No key
            // occurs inside another, so the order of the map iteration doesn't change the output.
            for (String key : sizeTable.keySet()) {
                String val = sizeTable.get(key);
                s = s.replace(key, val);
            }
            return s;
        } else {
            s = Tools.readStreamAsUTF8(activity.getAssets().open("parkingS.html"),
                    4000);
            for (String key : sizeTable.keySet()) {
                String val = sizeTable.get(key);
                s = s.replace(key, val);
            }
            return s;
        }
	}

	/**
	 * Dispatches on ticket type. Only the one-day and multi-day lists use hlavni. Null or any
	 * other type yields "". Every branch fetches its data afresh through the builders.
	 */
	public String getHTMLCenik(boolean prodomky, boolean hlavni, CenikActivity.JizdenkaTyp jizdenkaTyp){
		if( jizdenkaTyp == CenikActivity.JizdenkaTyp.Jednoden ) {
            String result = getHTMLCenikDenDomky(prodomky, hlavni, MainActivity.LARGE_SCREEN);
            return result;
        }else if( jizdenkaTyp == CenikActivity.JizdenkaTyp.Viceden ) {
            String result = getHTMLCenikVicedenniDomky(prodomky, hlavni, MainActivity.LARGE_SCREEN);
            return result;
        }else if( jizdenkaTyp == CenikActivity.JizdenkaTyp.Jednojizda ) {
            String result = getHTMLCenikJednotlivaDomky(prodomky, MainActivity.LARGE_SCREEN);
            return result;
        }else if( jizdenkaTyp == CenikActivity.JizdenkaTyp.Bodova ){
            String result = getHTMLCenikBodovaDomky(prodomky, MainActivity.LARGE_SCREEN);
            return result;
        }
		return "";
	}

	/**
	 * Mirrors the dispatch of getHTMLCenik using the cache probes, so it can answer without a
	 * download. Returns false for null or any other type.
	 */
	public boolean isHTMLCenik_avail_valid(boolean prodomky, boolean hlavni, CenikActivity.JizdenkaTyp jizdenkaTyp){
		if( jizdenkaTyp == CenikActivity.JizdenkaTyp.Jednoden ) {
            return downloadCenikDenDomky_cached(prodomky, hlavni);
        }else if( jizdenkaTyp == CenikActivity.JizdenkaTyp.Viceden ) {
            return downloadCenikViceDenniDomky_cached(prodomky, hlavni);
        }else if( jizdenkaTyp == CenikActivity.JizdenkaTyp.Jednojizda ) {
            return downloadCenikJednotlivaDomky_cached(prodomky);
        }else if( jizdenkaTyp == CenikActivity.JizdenkaTyp.Bodova ) {
            return downloadCenikDomkyBodova_cached(prodomky);
        }
		return false;
	}

	/**
	 * Selects six size strings by screen class. The builder reads them positionally: table font
	 * size, header row height, first header cell width, value cell width, data row height, value
	 * font size.
	 */
	private String getHTMLCenikBodovaDomky(boolean prodomky, boolean large_screen)
	{
		String result = "";
		if( large_screen )
			result = getHTMLCenikBodovaDomky(prodomky, "18", "50", "300", "150", "50", "20");
		else
			result = getHTMLCenikBodovaDomky(prodomky, "13", "40", "300", "150", "41", "16");
		return result;
	}

	/**
	 * Same six-value order; value cells are narrower here ("86"/"50") because this table has four
	 * value columns.
	 */
	private String getHTMLCenikJednotlivaDomky(boolean prodomky, boolean large_screen)
	{
		String result = "";
		if( large_screen )
			result = getHTMLCenikJednotlivaDomky(prodomky, "18", "50", "220", "86", "50", "20");
		else
			result = getHTMLCenikJednotlivaDomky(prodomky, "13", "40", "110", "50", "41", "16");
		return result;
	}

	/**
	 * Six sizes for the one-day table, in the builder's positional order.
	 */
	private String getHTMLCenikDenDomky(boolean prodomky, boolean hlavni, boolean large_screen)
	{
		String result = "";
		if( large_screen )
			result = getHTMLCenikDenDomky(prodomky, hlavni, "18", "50", "250", "86", "50", "20");
		else
			result = getHTMLCenikDenDomky(prodomky, hlavni, "13", "40", "145", "55", "41", "16");
		return result;
	}

	/**
	 * Uses the same sizes as the one-day table, because both builders produce the same layout.
	 */
	private String getHTMLCenikVicedenniDomky(boolean prodomky, boolean hlavni, boolean large_screen)
	{
		String result = "";
		if( large_screen )
			result = getHTMLCenikVicedenniDomky(prodomky, hlavni, "18", "50", "250", "86", "50", "20");
		else
			result = getHTMLCenikVicedenniDomky(prodomky, hlavni, "13", "40", "145", "55", "41", "16");
		return result;
	}

	/**
	 * Builds a header row and then one row per object in the first array element's "cenik", with
	 * values HTML-escaped. Any exception ends the build and returns what was appended so far. A
	 * failed download throws before the header, so the result is "".
	 */
	private String getHTMLCenikDenDomky(boolean prodomky, boolean hlavni, String ... args){
		StringBuffer result = new StringBuffer(10000);
		try{
            final String marg_v = "4";
            int i = 0;
            String fontSize11px = args[i++];
            String trHeight37 = args[i++];
            String tdWidth143 = args[i++];
            String td_width = args[i++];
            String trHeight41 = args[i++];
            String fontSize16px = args[i++];

            JSONArray aarr =  downloadCenikDenDomky(prodomky, hlavni);
            JSONArray cenik = aarr.getJSONObject(0).getJSONArray("cenik");

            // Placeholders are filled in order: table margin, font size, header row height, first
            // cell width, area label chosen by prodomky.
            String html = String.format(
                    new StringBuilder(
                            "<html>"+
                                    "<head>"+
                                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"+
                                    "<style>*{font-family:\"Helvetica Neue\", Helvetica, Arial, sans-serif;}</style>"+
                                    "</head>"+
                                    "<body style=\"margin:0px; padding:0px\">"+
                                    "<table id=\"size_table\" style=\"border:solid 1px white; margin:%s auto 10 auto; color:white; font-size:%s\" cellspacing=\"0px\">"+
                                    "<tr height=\"%s\">"+
                                    "<td width=\"%s\" style=\"overflow:hidden; padding-left:10px\">"+
                                    "Provozn\u00ed doba"+
                                    "<br><span style=\"color:rgb(46,49,146)\">%s</span>"+
                                    "</td>"+
                                    "<td></td>"+
                                    "<td align=\"center\" style=\"padding-top:12px\">Dosp\u011bl\u00ed</td>"+
                                    "<td align=\"center\" style=\"padding-top:12px\">Ml\u00e1de\u017e</td>"+
                                    "<td align=\"center\" style=\"padding-top:12px\">D\u011bti</td>"+
                                    "</tr>"
                    ).toString(),
                    marg_v ,
                    fontSize11px ,
                    trHeight37 ,
                    tdWidth143,
                    prodomky?"Vlek A1 a\u017e A8":"Vlek B1 - B12");

            result.append(html);

            List<JSONObject> arr = Tools.toListOfJSONObjs(cenik);

            int cnt = 0;
            // Adds a top border to the icon cell of the first row only. The leading ";" is needed
            // because it is inserted right after "vertical-align:top" inside the style attribute.
            String first = ";border-top:solid 1px white";
            String ikonaHtml;
            // The icon box size follows MainActivity.LARGE_SCREEN directly, not the large_screen
            // argument passed down.
            if (MainActivity.LARGE_SCREEN)
                ikonaHtml = "<td style=\"vertical-align:top%s\"><div style=\"background-color:rgb(46,49,146); width:28; height:20; text-align:center; padding-top:0px;\">%s</div></td>";
            else
                ikonaHtml = "<td style=\"vertical-align:top%s\"><div style=\"background-color:rgb(46,49,146); width:22; height:16; text-align:center; padding-top:3px;\">%s</div></td>";

            for (JSONObject o : arr) {
                String ikona = TextUtils.htmlEncode(o.getString("ikona"));
                String nazev = TextUtils.htmlEncode(o.getString("nazev"));
                String dospeli = TextUtils.htmlEncode(o.getString("dospeli"));
                String mladez = TextUtils.htmlEncode(o.getString("mladez"));
                String deti = TextUtils.htmlEncode(o.getString("deti"));
                // Arguments follow the template order: row height, shading, border, nazev, first,
                // ikona, then a (border, font size, value) triple for each of three value cells.
                // Rows with even cnt (0, 2, 4, …) get the tinted background; row 0 alone gets the
                // top borders.
                String record = String.format(new StringBuilder(
                        "<tr height=\"%s\" %s><td style=\"%s padding-left:10px; padding-top:3px; \">%s</td>").
                        append(ikonaHtml).
                        append("<td align=\"center\" style=\"width:").
                        append(td_width).
                        append("; border-left:solid 1px white; %s font-size:%s; padding-top:3px\">%s</td>").
                        append("<td align=\"center\" style=\"width:").
                        append(td_width).
                        append("; border-left:solid 1px white; %s font-size:%s; padding-top:3px\">%s</td>").
                        append("<td align=\"center\" style=\"width:").
                        append(td_width).
                        append("; border-left:solid 1px white; %s font-size:%s; padding-top:3px\">%s</td>").
                        append("</tr>").
                        toString(),
                                trHeight41,
                                ((cnt % 2) == 0) ? " style=\"background:rgba(45,48,146,0.2)\""
                                        : "",
                                (cnt == 0) ? "border-top:solid 1px white; " : "",
                                nazev,
                                first,
                                ikona,
                                (cnt == 0) ? "border-top:solid 1px white; " : "",
                                fontSize16px,
                                dospeli,
                                (cnt == 0) ? "border-top:solid 1px white; " : "",
                                fontSize16px,
                                mladez,
                                (cnt == 0) ? "border-top:solid 1px white; " : "",
                                fontSize16px, deti);

                result.append(record);
                cnt++;
                // Cleared after the first row so later icon cells get no top border.
                first = "";
            }
            result.append("</table></body></html>");
		}catch(Exception e) { e.printStackTrace(); }
		return result.toString();
	}

	/**
	 * Same layout as the one-day table, but fed from the multi-day download. It takes the first
	 * element's "cenik" array and likewise returns partial HTML when an exception stops it.
	 */
	private String getHTMLCenikVicedenniDomky(boolean prodomky, boolean hlavni, String ... args){
		StringBuffer result = new StringBuffer(10000);
		try{
            String marg_v = "4";
            int idx = 0;
            String fontSize11px = args[idx++];
            String trHeight37 = args[idx++];
            String tdWidth143 = args[idx++];
            String td_width = args[idx++];
            String trHeight41 = args[idx++];
            String fontSize16px = args[idx++];

            // A null download makes the next line throw, so the method returns "" without a
            // header.
            JSONArray aarr =  downloadCenikViceDenniDomky(prodomky, hlavni);
            JSONArray cenik = aarr.getJSONObject(0).getJSONArray("cenik");

            String htString = String.format(
                    "<html>"+
                            "<head>"+
                            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"+
                            "<style>*{font-family:\"Helvetica Neue\", Helvetica, Arial, sans-serif;}</style>"+
                            "</head>"+
                            "<body style=\"margin:0px; padding:0px\">"+
                            "<table id=\"size_table\" style=\"border:solid 1px white; margin:%s auto 10 auto; color:white; font-size:%s\" cellspacing=\"0px\">"+
                            "<tr height=\"%s\">"+
                            "<td width=\"%s\" style=\"overflow:hidden; padding-left:10px\">"+
                            "Provozn\u00ed doba<br>"+
                            "<span style=\"color:rgb(46,49,146)\">%s</span>"+
                            "</td>"
                            +
                            "   <td></td>"
                            +
                            "<td align=\"center\" style=\"padding-top:12px\">Dosp\u011bl\u00ed</td>"
                            +
                            "<td align=\"center\" style=\"padding-top:12px\">Ml\u00e1de\u017e</td>"
                            +
                            "<td align=\"center\" style=\"padding-top:12px\">D\u011bti</td>"
                            +
                            "</tr>",
                    marg_v,
                    fontSize11px,
                    trHeight37 ,
                    tdWidth143 ,
                    prodomky?"Vlek A1 a\u017e A8":"Vlek B1 - B12"
            );
            result.append(htString);

            List<JSONObject> arr = Tools.toListOfJSONObjs(cenik);

            int cnt = 0;
            String first = ";border-top:solid 1px white";
            String ikonaHtml;
            if (MainActivity.LARGE_SCREEN)
                ikonaHtml = "<td style=\"vertical-align:top%s\"><div style=\"background-color:rgb(46,49,146); width:28; height:20; text-align:center; padding-top:0px;\">%s</div></td>";
            else
                ikonaHtml = "<td style=\"vertical-align:top%s\"><div style=\"background-color:rgb(46,49,146); width:22; height:16; text-align:center; padding-top:3px;\">%s</div></td>";

            for (JSONObject o : arr) {
                String ikona = TextUtils.htmlEncode(o.getString("ikona"));
                String nazev = TextUtils.htmlEncode(o.getString("nazev"));
                String dospeli = TextUtils.htmlEncode(o.getString("dospeli"));
                String mladez = TextUtils.htmlEncode(o.getString("mladez"));
                String deti = TextUtils.htmlEncode(o.getString("deti"));
                // The argument order matches the one-day builder: height, shading, border, nazev,
                // first, ikona, then three (border, size, value) triples.
                String record = String.format(new StringBuilder(
                                "<tr height=\"%s\" %s><td style=\"%s padding-left:10px; padding-top:3px; \">%s</td>").
                        append(ikonaHtml).
                        append("<td align=\"center\" style=\"width:").
                        append(td_width).
                        append(";border-left:solid 1px white; %s font-size:%s;  padding-top:3px; \">%s</td>").
                        append("<td align=\"center\" style=\"width:").
                        append(td_width).
                        append(";border-left:solid 1px white; %s font-size:%s;  padding-top:3px; \">%s</td>").
                        append("<td align=\"center\" style=\"width:").
                        append(td_width).
                        append(";border-left:solid 1px white; %s font-size:%s;  padding-top:3px; \">%s</td>").
                        append("</tr>").
                        toString(),
                        trHeight41,
                        ((cnt % 2) == 0) ? " style=\"background:rgba(45,48,146,0.2)\"" : "",
                        (cnt == 0) ? "border-top:solid 1px white; " : "",
                        nazev,
                        first,
                        ikona,
                        (cnt == 0) ? "border-top:solid 1px white; " : "", fontSize16px, dospeli, (cnt == 0)
                        ? "border-top:solid 1px white; " : "", fontSize16px, mladez, (cnt == 0) ? "border-top:solid 1px white; "
                        : "", fontSize16px, deti);
                result.append(record);
                cnt++;
                first = "";
            }
            result.append("</table></body></html>");
		}catch(Exception e){
            e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * One block per lift: a main row built from ceny[0] plus one row for each further price.
	 * Unlike the other builders, the header is appended before the download, so a later failure
	 * still returns a header without closing tags.
	 */
	private String getHTMLCenikJednotlivaDomky(boolean prodomky, String ... args){
		StringBuffer result = new StringBuffer(10000);
		try{
            String marg_v = "4";
            int idx = 0;
            String fontSize11px = args[idx++];
            String trHeight37 = args[idx++];
            String tdWidth143 = args[idx++];
            String td_width = args[idx++];
            String trHeight41 = args[idx++];
            String fontSize16px = args[idx++];

            // The header adds a Body column and gives all four value columns the width from
            // args[3].
            result.append(String.format(
                    "<html>"+
                            "<head>"+
                            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"+
                            "<style>*{font-family:\"Helvetica Neue\", Helvetica, Arial, sans-serif;}</style>"+
                            "</head>"+
                            "<body style=\"margin:0px; padding:0px\">"+
                            "<table id=\"size_table\" style=\"border:solid 1px white; margin:%s auto 10 auto; color:white; font-size:%s\" cellspacing=\"0px\">"+
                            "<tr height=\"%s\">"+
                            "<td width=\"%s\" style=\"overflow:hidden; padding-left:10px; padding-bottom:10px\">"+
                            "J\u00edzda"+
                            "</td>"
                            +
                            "<td></td>"
                            +
                            "<td align=\"center\" style=\"padding-top:12px;width:%s\">Body</td>"
                            +
                            "<td align=\"center\" style=\"padding-top:12px;width:%s\">Dosp\u011bl\u00ed</td>"
                            +
                            "<td align=\"center\" style=\"padding-top:12px;width:%s\">Ml\u00e1de\u017e</td>"
                            +
                            "<td align=\"center\" style=\"padding-top:12px;width:%s\">D\u011bti</td>"
                            +
                            "</tr>",
                    marg_v,
                    fontSize11px ,
                    trHeight37 ,
                    tdWidth143,
                    td_width ,
                    td_width,
                    td_width,
                    td_width));

            List<JSONObject> arr = Tools.toListOfJSONObjs(downloadCenikJednotlivaDomky(prodomky));

            int cnt = 0;
            String first = ";border-top:solid 1px white";
            String ikonaHtml;
            // Icons are embedded as base64 PNG data URIs. They are 35 px square when
            // MainActivity.LARGE_SCREEN is set, otherwise 25 px.
            if (MainActivity.LARGE_SCREEN)
                ikonaHtml = "<td style=\"vertical-align:top%s\"><img src=\"data:image/png;base64,%s\" width=\"35\" height=\"35\" /></td>"; // nastaveni velikosti
            else
                ikonaHtml = "<td style=\"vertical-align:top%s\"><img src=\"data:image/png;base64,%s\" width=\"25\" height=\"25\" /></td>";

            String base64Typ0 = "", base64Typ1 = "", base64Typ2 = "";

            // Each icon loads independently. A failed load leaves its entry "", which yields an
            // empty data URI for rows of that type.
            try {
                InputStream is = activity.getAssets()
                        .open("cenik_icon_0.png");
                base64Typ0 = Base64.encode(Tools.readStream(is, 1500));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                InputStream is = activity.getAssets()
                        .open("cenik_icon_1.png");
                base64Typ1 = Base64.encode(Tools.readStream(is, 1500));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                InputStream is = activity.getAssets()
                        .open("cenik_icon_2.png");
                base64Typ2 = Base64.encode(Tools.readStream(is, 1500));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Indexed by the "typ" field of each lift: 0–2 pick an icon, and any other value or a
            // missing field is caught below, leaving typData "".
            String[] typtable = new String[] { base64Typ0, base64Typ1,
                    base64Typ2 };

            for (JSONObject o : arr) {

                // ceny must have at least one element. An empty array throws on getJSONObject(0)
                // and ends the whole table.
                JSONArray ceny = o.getJSONArray("ceny");
                JSONObject cena0 = ceny.getJSONObject(0);

                String typData = "";
                try {
                    int typ = o.getInt("typ");
                    typData = typtable[typ];
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String cislo_vleku = TextUtils.htmlEncode(o.getString("cislo_vleku"));
                String nazev = TextUtils.htmlEncode(cena0.getString("nazev"));
                String body = TextUtils.htmlEncode(cena0.getString("body"));
                String dospeli = TextUtils.htmlEncode(cena0.getString("dospeli"));
                String mladez = TextUtils.htmlEncode(cena0.getString("mladez"));
                String deti = TextUtils.htmlEncode(cena0.getString("deti"));
                // The first cell stacks "Vlek", "č." with cislo_vleku, and nazev in bold. The
                // remaining arguments follow the template: first, icon data, then a (border, size,
                // value) triple for each of body, dospeli, mladez, deti.
                String record = String.format(new StringBuilder(
                                "<tr height=\"%s\" %s>"
                                        + "<td style=\"%spadding-left:10px; padding-top:3px; padding-bottom:3px; color:rgb(255,255,255)\">"
                                        + "Vlek<br>" + "\u010d. %s<br>"
                                        + "<b><font color=white>%s</font></b>"
                                        + "</td>").
                        append(ikonaHtml).
                        append("<td align=\"center\" style=\"border-left:solid 1px white; %sfont-size:%s; padding-top:3px\">%s</td>").
                        append("<td align=\"center\" style=\"border-left:solid 1px white; %sfont-size:%s; padding-top:3px\">%s</td>").
                        append("<td align=\"center\" style=\"border-left:solid 1px white; %sfont-size:%s; padding-top:3px\">%s</td>").
                        append("<td align=\"center\" style=\"border-left:solid 1px white; %sfont-size:%s; padding-top:3px\">%s</td>").
                        append("</tr>").
                        toString(),
                        trHeight41,
                        ((cnt % 2) == 0) ? " style=\"background:rgba(45,48,146,0.2)\"" : "",
                        (cnt == 0) ? "border-top:solid 1px white; " : "",
                        cislo_vleku,
                        nazev,
                        first,
                        typData,
                        (cnt == 0) ? "border-top:solid 1px white; " : "",
                        fontSize16px,
                        body,
                        (cnt == 0) ? "border-top:solid 1px white; " : "",
                        fontSize16px,
                        dospeli,
                        (cnt == 0) ? "border-top:solid 1px white; " : "",
                        fontSize16px,
                        mladez,
                        (cnt == 0) ? "border-top:solid 1px white; " : "",
                        fontSize16px, deti);

                result.append(record);

                // ostatni ceny:
                for (int i = 1; i < ceny.length(); i++) {
                    // The loop variable cena0 is reused for each extra price, so after the loop it
                    // no longer points at ceny[0].
                    cena0 = ceny.getJSONObject(i);
                    String nazev1 = TextUtils.htmlEncode(cena0.getString("nazev"));
                    String body1 = TextUtils.htmlEncode(cena0.getString("body"));
                    // Checked after escaping. An empty body string shows as "-" so the cell is not
                    // blank; the main row has no such substitution.
                    if (body1.length() == 0)
                        body1 = "-";
                    String dospeli1 = TextUtils.htmlEncode(cena0.getString("dospeli"));
                    String mladez1 = TextUtils.htmlEncode(cena0.getString("mladez"));
                    String deti1 = TextUtils.htmlEncode(cena0.getString("deti"));
                    // The label spans two columns to sit under the name and icon cells. Shading
                    // uses the unchanged cnt, so a lift and its extra rows share one stripe.
                    String record1 = String
                            .format("<tr %s>"
                                            + "<td align=\"right\" style=\"padding-right:5px\" colspan=\"2\" \">%s</td>"
                                            + "<td align=\"center\" style=\"font-size:%s; border-left:solid 1px white\">%s</td>"
                                            + "<td align=\"center\" style=\"font-size:%s; border-left:solid 1px white\">%s</td>"
                                            + "<td align=\"center\" style=\"font-size:%s; border-left:solid 1px white\">%s</td>"
                                            + "<td align=\"center\" style=\"font-size:%s; border-left:solid 1px white\">%s</td>"
                                            + "</tr>", ((cnt % 2) == 0) ?
                                            " style=\"background:rgba(45,48,146,0.2)\""
                                            : "", nazev1, fontSize16px, body1, fontSize16px, dospeli1, fontSize16px, mladez1,
                                    fontSize16px, deti1);
                    result.append(record1);
                }

                // cnt advances only once per lift, after all its price rows, so stripes alternate
                // per lift and not per row.
                first = "";
                cnt++;
            }
            result.append("</table></body></html>");
		}catch(Exception e){
            e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * The points list is a top-level array of objects with ikona, body and cena. The table has two
	 * columns: points with icon, and price.
	 */
	private String getHTMLCenikBodovaDomky(boolean prodomky, String ... args){
		StringBuffer result = new StringBuffer(10000);
		try{
            String marg_v = "4";
            int idx = 0;
            String fontSize11px = args[idx++];
            String trHeight37 = args[idx++];
            String tdWidth143 = args[idx++];
            String td_width = args[idx++];
            String trHeight41 = args[idx++];
            String fontSize16px = args[idx++];

            JSONArray cenik =  downloadCenikDomkyBodova(prodomky);

            String html = String.format(
                    "<html>"+
                            "<head>"+
                            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"+
                            "<style>*{font-family:\"Helvetica Neue\", Helvetica, Arial, sans-serif;}</style>"+
                            "</head>"+
                            "<body style=\"margin: 0px; padding:0px\">"+
                            "<table id=\"size_table\" style=\"border:solid 1px white; margin:%s auto 10 auto; color:white; font-size:%s\" cellspacing=\"0px\">"+
                            "<tr height=\"%s\">"+
                            "<td width=\"%s\" style=\"overflow:hidden; padding-left:6px; padding-bottom: 6px\">"+
                            "Po\u010det bod\u016f"+
                            "</td>"+
                            "<td></td>"+
                            "<td width=\"%s\" align=\"center\" style=\"padding-top:12px\">Cena</td>" +
                            "</tr>"
                    ,
                    marg_v ,
                    fontSize11px ,
                    trHeight37 ,
                    tdWidth143 ,
                    td_width

            );
            result.append(html);

            List<JSONObject> arr = Tools.toListOfJSONObjs(cenik);

            int cnt = 0;
            String first = ";border-top:solid 1px white";
            String ikonaHtml;
            if (MainActivity.LARGE_SCREEN)
                ikonaHtml = "<td style=\"vertical-align:top%s\"><div style=\"background-color:rgb(46,49,146); width:28; height:20; text-align:center; padding-top:0px;\">%s</div></td>";
            else
                ikonaHtml = "<td style=\"vertical-align:top%s\"><div style=\"background-color:rgb(46,49,146); width:22; height:16; text-align:center; padding-top:3px;\">%s</div></td>";

            for (JSONObject o : arr) {
                String ikona = TextUtils.htmlEncode(o.getString("ikona"));
                String body = TextUtils.htmlEncode(o.getString("body"));
                String cena = TextUtils.htmlEncode(o.getString("cena"));

                // The first cell shows the points value with the row-0 border, then the icon cell,
                // then the price cell with its border and font size.
                String record = String.format(new StringBuilder(
                                "<tr height=\"%s\" %s>"
                                        +
                                        "<td align=\"center\" style=\"%s font-size:%s\">%s</td>").
                        append(ikonaHtml).
                        append("<td align=\"center\" style=\"border-left:solid 1px white; %s font-size:%s;\">%s</td>").
                        append("</tr>").
                        toString(),
                        trHeight41,
                        ((cnt % 2) == 0) ? " style=\"background:rgba(45,48,146,0.2)\"" : "",
                        (cnt == 0) ? "border-top:solid 1px white; " : "",
                        fontSize16px,
                        body,
                        first,
                        ikona,
                        (cnt == 0) ? "border-top:solid 1px white; " : "",
                        fontSize16px,
                        cena);
                result.append(record);
                cnt++;
                first = "";
            }
            result.append("</table></body></html>");
		}catch(Exception e){
            e.printStackTrace();
		}
		return result.toString();
	}

	//
	// panoramata:
	//
	public boolean hasPanoramaData() {
        // Builds the panorama list lazily but never triggers an XML download:
        // ensurePanoramaData(false) fetches only when xmldata is null, which this branch excludes.
        // Returns true once the list exists, even if it is empty.
        if( xmldata != null ){
            if( panoramaArray == null ) ensurePanoramaData(false);

            if( panoramaArray != null ) return true;
        }
        return false;
    }

	//
	// skibusy:
	//
	private static SimpleDateFormat skibusSDF = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	/**
	 * Raw response of the last skibus download. While it is non-null, ensureSkibus skips
	 * downloading unless forced.
	 */
	private JSONObject skibusRAW;
	/**
	 * Rows sorted ascending by firstTime. Both direction lists are replaced together, only after
	 * both have been sorted.
	 */
	private ArrayList<SkibusRow> skibusByTimeTam;
	private ArrayList<SkibusRow> skibusByTimeZpet;
	private ArrayList<JSONObject> pocasi;
	/**
	 * Epoch milliseconds of the last successful forecast parse; 0 until one happens.
	 */
	public long pocasiAktualizace;
	public String pocasiAktualizaceStr;
	/**
	 * Pairs of {code, nazev} from the bundled category asset; index 0 is used in the news request
	 * URLs.
	 */
	private ArrayList<String[]> novinkyCategs;
	private JSONArray kontakty;
	private List<JSONObject> novinkyHP;
	private JSONObject skibus_info;
	/**
	 * Lift states keyed by derived id. Filled by processXmlData and never cleared.
	 */
	private HashMap<String, PlaceState> stavLanovek = new HashMap<String, PlaceState>();
	private HashMap<String, PlaceState> stavSjezdovek = new HashMap<String, PlaceState>();
	private List<JSONObject> sjezdovky;
	/**
	 * Result of the last slope download attempt; the sjezdovky list itself changes only on
	 * success.
	 */
	public boolean sjezdovkyOnline;
	private List<JSONObject> lanovky;
	public boolean lanovkyOnline;
	private List<JSONObject> pocasiPredpoved;
	/**
	 * The export's "country" node. Its presence gates hasPanoramaData and the status maps.
	 */
	private JSONObject xmldata;
	private ArrayList<PanoramaRec> panoramaArray;

	/**
	 * Lift and slope times come from the td.age of their downloads; the XML time comes from the
	 * export's lastchange value.
	 */
	public Date lanvkDataAktualizace, sjezdovkyDataAktualizace, xmlDataAktualizace;
	public String lanvkDataAktualizaceStr, sjezdovkyDataAktualizaceStr;
	public String xmlDataAktualizaceStr;

	/**
	 * Direction selectors; the skibus getters treat any value other than SMER_TAM as the return
	 * direction.
	 */
	public static final int SMER_TAM = 0, SMER_ZPET = 1;
    /**
     * Same strings the price-list URL formats use for the sezona parameter.
     */
    public static final String SEZ_V = "vedlejsi";
    public static final String SEZ_HL = "hlavni";


	/**
	 * Downloads when forced or when nothing is held, then rebuilds both sorted lists. A failed
	 * download stores null in skibusRAW; the following getJSONArray throws into the catch, the
	 * previous lists stay, and the next call retries because skibusRAW is null.
	 */
	public void ensureSkibus(boolean forceNet) {

	    if( forceNet || skibusRAW == null ){
	    	skibusRAW = downloadSkibus();

	    	try{
	    		final JSONArray tam = skibusRAW.getJSONArray("tam");
	    		// Prefers a "spet" array and falls back to "zpet"; if neither exists, getJSONArray
	    		// throws and nothing is replaced.
	    		final JSONArray zpet = skibusRAW.optJSONArray("spet") != null ? skibusRAW.optJSONArray("spet") : skibusRAW.getJSONArray("zpet");
	    		// Built in locals so that a failure midway, such as a missing "linka" or "data",
	    		// leaves the published lists untouched.
	    		final ArrayList<SkibusRow> skibusByTimeTam = new ArrayList<DataSource.SkibusRow>();
	    		final ArrayList<SkibusRow> skibusByTimeZpet = new ArrayList<DataSource.SkibusRow>();

				for(int i = 0; i < tam.length(); i++){
					JSONObject o = tam.getJSONObject(i);
					String linka = o.getString("linka").trim();
					JSONArray data = o.getJSONArray("data");
					SkibusRow r = new SkibusRow(linka, data);
					skibusByTimeTam.add(r);
				}

				for(int i = 0; i < zpet.length(); i++){
					JSONObject o = zpet.getJSONObject(i);
					String linka = o.getString("linka").trim();
					JSONArray data = o.getJSONArray("data");
					SkibusRow r = new SkibusRow(linka, data);
					skibusByTimeZpet.add(r);
				}

				// Orders rows by their first parseable time. A row with no such time has null
				// firstTime and throws during the sort, which aborts the rebuild.
				final Comparator<SkibusRow> comp = new Comparator<SkibusRow>() {

					public int compare(SkibusRow lhs, SkibusRow rhs) {
						return lhs.firstTime.compareTo(rhs.firstTime);
					}
				};

				Collections.sort(skibusByTimeTam, comp);
				Collections.sort(skibusByTimeZpet, comp);

				this.skibusByTimeTam = skibusByTimeTam;
				this.skibusByTimeZpet = skibusByTimeZpet;

	    	}catch(Exception jse){ jse.printStackTrace(); }
	    }
    }

	/**
	 * Parses the body as a JSON object and caches it under TIER_APP only after parsing succeeded.
	 * Returns null on any failure.
	 */
	private JSONObject downloadSkibus(){
		try{
            HTTPCache.TimedData td = Tools.getResponseDontCache(
                    "http://data.appvendor.example/appdata/resort_skibus/data.json",
                    TIER_APP);
    		JSONObject result = new JSONObject(td.utf8data);
    		Tools.cache(td, TIER_APP);

    		return result;
		}catch(Exception e){
            return null; // :(
		}
	}

	/**
	 * True after the first ensureSkibus run whose parse and sort completed.
	 */
	public boolean hasSkibusData() {
	    return skibusByTimeTam != null && skibusByTimeZpet != null;
    }

	/**
	 * Returns the slope list and, on success, sets the sjezdovky update time fields. Null on any
	 * failure; the caller uses that null to set sjezdovkyOnline false.
	 */
	public JSONArray downloadSjezdovky(boolean domky){
		try{
            HTTPCache.TimedData td = Tools.getResponseDontCache(
                    "http://www.skiresort.example/json/sjezdovky.php?skiareal=domky",
                    TIER_SJEZDOVKY);
    		JSONArray result = new JSONArray(td.utf8data);
    		Tools.cache(td, TIER_SJEZDOVKY);

    		// td.age is used as epoch milliseconds for the update time. A value of 0 is replaced
    		// by the current time, so such a response shows as updated now.
    		if( td.age == 0 ) td.age = System.currentTimeMillis();

    		try{
    			sjezdovkyDataAktualizace = new Date( td.age );
    			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, dd.MM.yyyy", Locale.getDefault());
    			sjezdovkyDataAktualizaceStr = sdf.format(sjezdovkyDataAktualizace);
    		}catch(Exception e){}

    		return result;
        }catch(Exception e){ ;  }
        return null;
	}

	/**
	 * Same flow as downloadSjezdovky, but cached under TIER_DYNAMIC_CONTENT, and it fills the
	 * lanvkDataAktualizace fields.
	 */
	public JSONArray downloadLanovky(boolean domky){
		try{
            HTTPCache.TimedData td = Tools.getResponseDontCache(
                    "http://www.skiresort.example/json/lanovky.php?skiareal=domky",
                    TIER_DYNAMIC_CONTENT);
    		JSONArray result = new JSONArray(td.utf8data);
    		Tools.cache(td, TIER_DYNAMIC_CONTENT);

    		if( td.age == 0 ) td.age = System.currentTimeMillis();

    		try{
    			lanvkDataAktualizace = new Date( td.age );
    			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, dd.MM.yyyy", Locale.getDefault());
    			lanvkDataAktualizaceStr = sdf.format(lanvkDataAktualizace);
    		}catch(Exception e){}

    		return result;
        }catch(Exception e){ ;  }
        return null;
	}

	/**
	 * Sends a GET with uploadCode appended without URL encoding. getInputStream makes the
	 * connection read the response and throws for HTTP error statuses; such exceptions propagate.
	 * The body is never read; the stream is closed after a 50 ms pause.
	 */
	public void doDeletePhoto(String uploadCode) throws Exception{
        URL api = new URL(
                "http://skiresort.example/json/api-soutez-delete.php?id="
                        + uploadCode);
		HttpURLConnection c = (HttpURLConnection) api.openConnection();
        c.connect();
        InputStream is = c.getInputStream();
        Thread.sleep(50);
        is.close();
	}

	/**
	 * Reads the whole file at photo.path4upload, Base64-encodes it, and POSTs the text as UTF-8.
	 * The size query parameter is the raw file length, not the length of the encoded body. The
	 * response must be a JSON array, and its first object is returned; I/O, HTTP and parse errors
	 * all propagate.
	 */
	public JSONObject doUploadPhoto(Nikon2Act.PhotoRec photo, int uploadIndex) throws Exception {
		// File.length() returns 0 for a missing file. The FileInputStream on the next line then
		// throws FileNotFoundException before any request is made.
		final int len = (int) new File(photo.path4upload).length();
		FileInputStream fis = new FileInputStream(new File(photo.path4upload));
		byte[] x = Tools.readStream(fis, 20000);
		fis.close();
		URL api = new URL(
                "http://skiresort.example/json/api-soutez-upload.php?size="
                        + len);
		HttpURLConnection c = (HttpURLConnection) api.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setRequestMethod("POST");
		c.connect();
		OutputStream os = c.getOutputStream();
		os.write(Base64.encode(x).getBytes("utf8"));
		os.close();
		byte[] cc = Tools.readStream(c.getInputStream(), 1000);
		String response = new String(cc, "utf8");
		final JSONObject result = new JSONArray(response).getJSONObject(0);
		return result;
	}

	/**
	 * Status of one slope or lift from the XML export. running is derived in processXmlData from a
	 * status code or status text, and json keeps the source object for fields not copied out.
	 */
	public static class PlaceState {
		public String id, stat, name;
		public int statcode;
		public JSONObject json;
		public boolean running;
	}

	/**
	 * One row of a skibus direction: its linka label, its entries as strings, and the first entry
	 * that parses as a time.
	 */
	public static class SkibusRow{
		public String linka;
		public List<String> data;
		public Date firstTime;

		public SkibusRow(String linka, JSONArray data){
			this.linka = linka;
			this.data = Tools.toListOfStr(data);
			// prvni polozka, kterou lze precist jako cas
			for (String x : this.data) {
	            try{
	            	// DateFormat.parse reads from the start of the string and ignores trailing
	            	// text. With data ["A", "-", "7:45 *"], "A" and "-" fail, and "7:45 *" gives
	            	// 07:45 on the epoch day. If no entry parses, firstTime stays null.
	            	firstTime = skibusSDF.parse(x);
	            	break;
	            }catch(Exception e){ continue; }
			}
		}
	}

	/***
	 * panorama image
	 */
	public static class PanoramaRec {

	    /**
	     * Set only when both imgW and imgH are positive.
	     */
	    public boolean hasImgSize;
        public int imgW;
        public int imgH;
		public ImageView imageViewReference;
		public boolean isLoadingImage;

	    public int position;
	    public String cam_id;
	    public String name;
	    public String image; // link
	    public double temperature;
	    public int seaLevel;
	    public String lastImageTime;

	    /**
	     * Package-private, unlike the other fields. Cleared when reading the video entry throws,
	     * even though the media object has "last_video".
	     */
	    boolean hasVideo;
        public String videoUrl;
        public String videoType;
        public String videoMimeType;

        /***
         * klic do cache s platnosti do znovunahrani obrazku
         */
        public String getCacheKey(){
            // Concatenates lastImageTime and cam_id, so the key changes whenever a camera reports
            // a new image time. For example, "T" and "7" give "T7". Null if either part is
            // missing.
            if( cam_id != null && lastImageTime != null )
                return new StringBuilder().append(lastImageTime).append(cam_id).toString();
            return null;
        }

        public String toString(){
            // Slash-separated: name, image link, temperature, sea level, hasVideo, videoUrl.
            return new StringBuilder().append(name) + "/" + image + "/" + temperature + "/" + seaLevel + "/" + hasVideo + "/" + videoUrl;
        }

	}

	/**
	 * Needs at least five photos: indexes 0–4 are read before any request, and fewer throws
	 * IndexOutOfBoundsException. Upload codes and narozeni go into the query unencoded, while name
	 * and email are URL-encoded as UTF-8. Sends a GET through openStream and returns the first
	 * object of the JSON array response.
	 */
	public JSONObject doUploadNikon(String name, String email, String narozeni, List<Nikon2Act.PhotoRec> photos) throws Exception {
		final StringBuffer url = new StringBuffer();
		url.append("http://skiresort.example/json/api-soutez-foto.php?");
		// Codes c1…c5 produce "foto1=c1&…&foto5=c5&". The trailing "&" from the last pass
		// separates the jmeno parameter that follows.
		for (int i = 0; i < 5; i++) {
			url.append("foto" + (i + 1));
			url.append("=");
			url.append(photos.get(i).uploadCode);
			url.append("&");
		}
		url.append("jmeno=" + URLEncoder.encode(name, "utf8"));
		url.append("&email=" + URLEncoder.encode(email, "utf8"));
		url.append("&narozeni=" + narozeni);

		URL u = new URL(url.toString());
		byte[] x = Tools.readStream(u.openStream(), 1000);
		final String response = new String(x, "utf8");
		final JSONObject result = new JSONArray(response).getJSONObject(0);
		return result;
	}

	/**
	 * Sends a GET with both parameters URL-encoded as UTF-8. Returns the first object of the JSON
	 * array response; network and parse errors propagate.
	 */
	public JSONObject doUploadSkipass(String senderName, String senderMail) throws Exception {
		final StringBuffer url = new StringBuffer();
		url.append("http://skiresort.example/json/api-soutez-skipass.php?");
		url.append("jmeno=" + URLEncoder.encode(senderName, "utf8"));
		url.append("&email="  + URLEncoder.encode(senderMail, "utf8"));

		URL u = new URL(url.toString());
		byte[] x = Tools.readStream(u.openStream(), 1000);
		final String response = new String(x, "utf8");

		final JSONObject result = new JSONArray(response).getJSONObject(0);
		return result;
	}
}
