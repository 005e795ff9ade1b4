/*
 * Each public method forwards its arguments to one GarnotraApi call. Where the reply matters, the
 * JSONObject is wrapped in a ServerResponse subclass or a Stream built by CoreBuilders. Parse
 * failures in those wrappers surface as GarnotraException with UNEXPECTED_RESPONSE, so callers
 * handle server and format errors through one exception type. Integer service numbers are mapped
 * by getServiceName before any request is sent. Item lists are paged: iteratorNew opens a list,
 * and the id of its response is what iteratorNext and iteratorRefresh then take.
 */
package com.garnotra.client.core.api;

import com.garnotra.client.api.GarnotraApi;
import com.garnotra.client.core.feedbacks.Feedback;
import com.garnotra.client.core.iterators.IteratorOptions;
import com.garnotra.client.core.streams.DemoStream;
import com.garnotra.client.core.streams.FolderStream;
import com.garnotra.client.core.streams.SimpleStream;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.util.GarnotraException;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thin wrapper over GarnotraApi that turns raw JSON replies into response objects. getShared
 * returns the one instance made at class load, but the public constructor still allows others,
 * each with its own GarnotraApi.
 */
public class CoreApi {

	private final static CoreApi sInstance;
	static {
		// Runs when the class is first loaded, so the shared instance and its GarnotraApi exist
		// before any getShared call.
		sInstance = new CoreApi();
	}
	
	private final GarnotraApi mApi;
	
	public CoreApi() {
		mApi = new GarnotraApi();
	}
	
	public LoginResponse login(String user, String password) throws GarnotraException {
		JSONObject o = mApi.login(user, password);
		return new LoginResponse(o);
	}
	
	public void accountCreate(String user, String password, String fullname) throws GarnotraException {
		mApi.accountCreate(user, password, fullname);
	}
	
	public void forgotPassword(String email) throws GarnotraException {
		mApi.forgotPassword(email);
	}
	
	public void generalFeedback(String feedback) throws GarnotraException {
		mApi.generalFeedback(feedback);
	}
	
	public ProfileResponse accountExtendedProfile() throws GarnotraException {
		JSONObject o = mApi.accountExtendedProfile();
		return new ProfileResponse(o);
	}
	
	public void accountSetCreds(int type, String publicString, String privateString) throws GarnotraException {
		// The number is mapped before the call, so an unknown type throws IllegalArgumentException
		// without contacting the server; for example 1 sends "facebookoauth".
		mApi.accountSetCreds(getServiceName(type), publicString, privateString);
	}
	
	public void accountRemoveCreds(int type) throws GarnotraException {
		mApi.accountRemoveCreds(getServiceName(type));
	}
	
	public ProfileResponse accountProfile() throws GarnotraException {
		JSONObject o = mApi.accountProfile();
		return new ProfileResponse(o);
	}
	
	public StreamsListResponse streamsList() throws GarnotraException {
		JSONObject o = mApi.streamsList();
		return new StreamsListResponse(o);
	} 
	
	public void streamsEdit(long id, String newTitle, long newFolder) throws GarnotraException {
		mApi.streamsEdit(id, newTitle, newFolder);
	} 
	
	public void streamsDelete(long id) throws GarnotraException {
		mApi.streamsDelete(id);
	}

	public FolderStream streamsAddFolder(String title) throws GarnotraException {
		JSONObject o = mApi.streamsAddFolder(title);
		// buildStream yields null for a reply lacking type or id, or of type "myface". Null fails
		// the instanceof test below and becomes UNEXPECTED_RESPONSE, as does a reply of another
		// stream kind.
		Stream stream = CoreBuilders.buildStream(o);
		if (!(stream instanceof FolderStream)) {
			throw new GarnotraException(GarnotraException.UNEXPECTED_RESPONSE);
		}
		return (FolderStream)stream;
	}

	public SimpleStream streamsAddFeed(String url) throws GarnotraException {
		JSONObject o = mApi.streamsAddFeed(url);
		Stream stream = CoreBuilders.buildStream(o);
		// Only a SimpleStream is accepted; a "folder" reply, or one buildStream rejects, raises
		// UNEXPECTED_RESPONSE.
		if (!(stream instanceof SimpleStream)) {
			throw new GarnotraException(GarnotraException.UNEXPECTED_RESPONSE);
		}
		return (SimpleStream)stream;
	}

	public SimpleStream streamsAddService(int serviceType) throws GarnotraException {
		JSONObject o = mApi.streamsAddService(getServiceName(serviceType));
		Stream stream = CoreBuilders.buildStream(o);
		if (!(stream instanceof SimpleStream)) {
			throw new GarnotraException(GarnotraException.UNEXPECTED_RESPONSE);
		}
		return (SimpleStream)stream;
	}
	
	public void streamsImportOpml(String opml) throws GarnotraException {
		mApi.streamsImportOpml(opml);
	}

	public IteratorResponse iteratorNew(long stream, IteratorOptions options, 
										int fetchCount, long cutoff, 
										boolean onlyLinks, boolean passive) throws GarnotraException {
		// Sort option
		String sort;
		// Only PUBLISH_TIME maps to "time"; every other sort value falls back to "relevance".
		if (options.getSort() == IteratorOptions.Sort.PUBLISH_TIME) {
			sort = "time";
		} else {
			sort = "relevance";
		}
		
		// Stream -102 is served from the public demo list, in a single page
		IteratorResponse res;
		if (stream == DemoStream.STREAM_ID) {
			// The demo list is fetched at four times the page size, e.g. fetchCount 10 requests 40
			// items, and the passive flag is not sent.
			JSONObject o = mApi.itemsPublicList("demo", sort, cutoff, onlyLinks, fetchCount * 4);
			res = new IteratorResponse(o);
			// hasNext is overwritten to false whatever the reply said, so callers never page past
			// this first response.
			res.setHasNext(false);
			return res;
		}

		// Unlike the demo branch, fetchCount and passive are passed through unchanged.
		JSONObject o = mApi.itemsNewList(stream, sort, cutoff, onlyLinks, fetchCount, passive);
		res = new IteratorResponse(o);
		return res;
	}
	
	public IteratorResponse iteratorNext(String identifier, int fetchCount) throws GarnotraException {
		// identifier is the getId value of an earlier IteratorResponse for the same list.
		JSONObject o = mApi.itemsNext(identifier, fetchCount);
		return new IteratorResponse(o);
	}
	
	public IteratorResponse iteratorRefresh(String identifier) throws GarnotraException {
		JSONObject o = mApi.itemsRefresh(identifier);
		return new IteratorResponse(o);
	}
	
	public BundlesListResponse bundlesList() throws GarnotraException {
		JSONObject o = mApi.bundlesList();
		return new BundlesListResponse(o);
	}
	
	public void bundlesAdd(long bundle, long parentFolder) throws GarnotraException {
		mApi.bundlesAdd(bundle, parentFolder);
	}
	

	public void feedbacks(Collection<Feedback> feedbacks) throws GarnotraException {
		// Build the JSONArray
		JSONArray array = new JSONArray();
		// Feedbacks are serialised in the collection's iteration order and sent in one request; an
		// empty collection still sends an empty array.
		for (Feedback feedback : feedbacks) {
			array.put(feedback.toJSONObject());
		}
		mApi.feedbacks(array);
	}

	public void actionRetweet(long item) throws GarnotraException {
		mApi.actionRetweet(item);
	}

	public void actionShareTwitter(long item, String title) throws GarnotraException {
		mApi.actionShareTwitter(item, title);
	}

	public void actionShareFacebook(long item, String title) throws GarnotraException {
		mApi.actionShareFacebook(item, title);
	}
	
	// Maps a service number to the name the server expects
	private static String getServiceName(int type) {
		switch (type) {
		case 0:
			return "twitter";
		case 1:
			return "facebookoauth";
		case 2:
			return "buzz";
		case 3:
			return "googleReader";
		default:
			// Any number outside 0 to 3 is rejected here, which stops accountSetCreds,
			// accountRemoveCreds and streamsAddService before their request.
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Returns the object made in the static initialiser, the same one on every call.
	 */
	public static CoreApi getShared() {
		return sInstance;
	}
}
