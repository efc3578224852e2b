package com.galvotec.products.feiyutv;

import com.galvotec.products.utils.ITommEvent;
import com.galvotec.products.utils.TTommHttpDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One channel. Its stream addresses are downloaded from the server and then tried in list order,
 * skipping any marked CanNotPlay.
 */
public class TVStation2 implements ITommEvent {

	private int FID = 0;
	private String FName;
	private String FIcon;
	private List<TVStationUrl> Urls = Collections.synchronizedList(new ArrayList<TVStationUrl>());
	/**
	 * -1 means nothing has been picked yet. GetNextUrl advances before reading, so the first pick
	 * is index 0.
	 */
	private int FCurrIndex = -1;
	private TVStationUrl FCurrUrl = null;
	private volatile boolean FIsPlaying = false;
	private volatile boolean FIsDownloading = false;
	private IStationPlayEvent FShouldPlayEvent = null;
	public boolean FIsPictureTaken=false;
	
	public TVStation2(int id, String name, String icon) {
		FID = id;
		FName = name;
		FIcon = icon;
	}
	
	public int GetSourceIndex() {
		return FCurrIndex;
	}
	
	public int GetID() {
		return FID;
	}
	
	public String GetName() {
		return FName;
	}
	
	public boolean IsPlaying() {
		return FIsPlaying;
	}
	
	public TVStationUrl GetCurrUrl() {
		return FCurrUrl;
	}
	
	/**
	 * Stays false after a failed or empty download.
	 */
	public boolean IsPrepared() {
		return Urls.size() > 0;
	}
	
	public void SetShouldPlayEvent(IStationPlayEvent event) {
		FShouldPlayEvent = event;
	}
	
	private void FireShouldPlayEvent(TVStationUrl url) {
		if (FShouldPlayEvent !=null) 
			FShouldPlayEvent.OnGetPlayUrl(this,url);
	}
	
	public void Reset() {
		FCurrIndex = -1;
	}
	
	private void DownloadUrls() {
		// %% produces a literal %, so FID 5 gives a={%22stationid%22:5}.
		String url = String.format("http://media.example:20121/tvapi.ashx?f=GetStationUrls&a={%%22stationid%%22:%d}", FID);
		FIsDownloading = true;
		TTommHttpDownloader downloader = new TTommHttpDownloader();
		downloader.AddTommEventListener(this);
		downloader.DownloadStringAsync(url, null, null);
	}
	
	public void Stop() {
		FIsPlaying = false;
		Reset();
	}
	
	/**
	 * With no addresses yet, this only starts the download, unless one is running already.
	 * OnGetEvent calls Play again if FIsPlaying is still set when addresses arrive.
	 */
	public void Play() {
		FIsPlaying = true;
		if (Urls.size() <= 0) {
			if (!FIsDownloading)
				DownloadUrls();
		}
		else {
			Reset();
			TVStationUrl url = GetNextUrl();
			FireShouldPlayEvent(url);
		}
	}
	
	public void PlayNextUrl() {
		TVStationUrl url = GetNextUrl();
		FireShouldPlayEvent(url);
	}
	
	/**
	 * Replays the last address handed out. Reset does not clear FCurrUrl, so this still sends it
	 * after Stop.
	 */
	public void RetryCurrUrl() {
		FireShouldPlayEvent(FCurrUrl);
	}
	
	/**
	 * Returns null when the list is used up or holds a null entry. Listeners receive that null
	 * through OnGetPlayUrl.
	 */
	private TVStationUrl GetNextUrl() {
		do {
			FCurrIndex += 1;
			if (FCurrIndex >= Urls.size())
				return null;
			FCurrUrl = Urls.get(FCurrIndex);
			if (FCurrUrl == null)
				return null;
			if (FCurrUrl.PlayStatus != TVStationUrl.TVUrlPlayStatus.CanNotPlay) 
				return FCurrUrl;
		} while(true); 
	}
	
	
	@Override
	public String GetEventArgType() {
		return TTommHttpDownloader.TOnDownloadStringComplete.class.getSimpleName();
	}
	
	// The first letter gives the number of leading filler characters; the last character is dropped
	// and every remaining character is shifted down by one.
	private String FyDeCode(String url) {
		// 'a' gives 0, so output starts at index 1. 'c' gives 2, so it starts at index 3.
		int code = url.charAt(0) - 97;
		StringBuilder sb = new StringBuilder();
		for (int j=code+1;j<url.length()-1;j++) {
			int t = url.charAt(j);
			t = t-1;
			sb.append( (char)t);
		}
		return sb.toString();
	}

	/**
	 * Runs on the downloader's background thread. A bad entry is skipped on its own. A null or
	 * unparsable response adds nothing, and a station still playing then gets a null address.
	 */
	@Override
	public void OnGetEvent(Object sender, EventObject e) {
		TTommHttpDownloader.TOnDownloadStringComplete arg = (TTommHttpDownloader.TOnDownloadStringComplete)e;
	    String urls = arg.GetResult();
	    try {
	    	JSONArray urllist =new JSONArray(urls);
	    	for (int i=0;i<urllist.length();i++) {
	    		try {
	    		TVStationUrl tvurl = new TVStationUrl();
	    		JSONObject theurl = urllist.getJSONObject(i);
	    		tvurl.ID=theurl.getInt("ID");
	    		tvurl.IsHD=theurl.getBoolean("IsHD");
	    		tvurl.Url=FyDeCode(theurl.getString("Url"));
	    		Urls.add(tvurl);
	    	   } catch (Exception ex2) {
	    	    	
	    	    }
	    	}
	    } catch(Exception ex) {
	    	
	    }
	    FIsDownloading = false;
	    // If Stop ran while downloading, the addresses are kept but nothing plays.
	    if (FIsPlaying) {
	    	if (IsPrepared())
	    		Play();
	    	else
	    		FireShouldPlayEvent(null);
	    }
		
	}
	
	public static interface IStationPlayEvent {
		public void OnGetPlayUrl(TVStation2 station,TVStationUrl url);
	}
}
