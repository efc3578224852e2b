/*
 * Checks how a station reads its source list from a download-complete event and walks through the
 * sources. Each URL the station asks to play is recorded through its should-play callback, so no
 * network or player is involved.
 */
package com.galvotec.products.feiyutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvotec.products.utils.TTommHttpDownloader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TVStation2Test {
	/**
	 * A null entry records that the station signalled it has no source left.
	 */
	private final List<TVStationUrl> FPicked = new ArrayList<TVStationUrl>();

	/** A station whose source download answered with the given text. */
	private TVStation2 Station(String result) {
		TVStation2 station = new TVStation2(5, "测试台", "tv.png");
		station.SetShouldPlayEvent((s, url) -> FPicked.add(url));
		TTommHttpDownloader downloader = new TTommHttpDownloader();
		// The completion event is built directly and marked successful only when a result text is
		// given.
		station.OnGetEvent(downloader, downloader.new TOnDownloadStringComplete(downloader, result, null, result != null));
		return station;
	}

	private TVStationUrl Last() {
		return FPicked.get(FPicked.size() - 1);
	}

	@Test
	public void SourcesDecodedAndTriedInOrderSkippingUnplayableUntilUsedUp() {
		// The Url fields are encoded and decoded by the station. Source 2 has no Url and is never
		// offered.
		TVStation2 station = Station("[{\"ID\":1,\"IsHD\":true,\"Url\":\"aiuuq;00b02x\"},{\"ID\":2,\"IsHD\":false},"
				+ "{\"ID\":3,\"IsHD\":false,\"Url\":\"czziuuq;00b04q\"},{\"ID\":4,\"IsHD\":false,\"Url\":\"aiuuq;00b05x\"}]");
		assertTrue(station.IsPrepared());
		station.Play();
		assertEquals(1, Last().ID);
		assertEquals("http://a/1", Last().Url);
		assertTrue(Last().IsHD);
		station.PlayNextUrl();
		assertEquals(3, Last().ID);
		assertEquals("http://a/3", Last().Url);
		// A source marked CanNotPlay is skipped in the next round: after Stop and Play, the order
		// is 1, then 4, then null.
		Last().PlayStatus = TVStationUrl.TVUrlPlayStatus.CanNotPlay;
		station.Stop();
		station.Play();
		assertEquals(1, Last().ID);
		station.PlayNextUrl();
		assertEquals(4, Last().ID);
		station.PlayNextUrl();
		assertNull(Last());
		// After the sources run out, a retry replays the last real source, 4.
		station.RetryCurrUrl();
		assertEquals(4, Last().ID);
	}

	@Test
	public void FailedOrUnparsableDownloadAddsNoSources() {
		assertFalse(Station(null).IsPrepared());
		assertFalse(Station("<html>error</html>").IsPrepared());
		// Null, non-JSON and empty-list results all leave the station unprepared and never call
		// the callback.
		assertFalse(Station("[]").IsPrepared());
		assertTrue(FPicked.isEmpty());
	}
}
