/*
 * Feeds small inline documents through the XmlParser entry points and checks the values their
 * handlers give back. The cases are a sign-in profile with accounts and networks, an update item
 * with its sender, attachment and comments, an error code and message, and an ad's position and
 * key. Every document goes through xml(), so each parse sees the same declaration and UTF-8 bytes.
 */
package com.calbevo.lib.web.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.ApplicationAdExtension;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.xml.handler.SS_UserUpdatesResponseHandler;
import com.calbevo.lib.web.xml.handler.US_ErrorResponseBaseHandler;
import com.calbevo.lib.web.xml.handler.US_SignInResponseHandler;

/** The documents the sign-in and feed jobs rest on parse into the right values. */
@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

	/**
	 * Prepends the XML declaration and encodes as UTF-8, so the declared encoding matches the
	 * bytes, including any non-ASCII text a test adds.
	 */
	private static InputStream xml(String body) {
		return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void signInResponseGivesProfileAccountsAndNetworks() {
		US_SignInResponseHandler handler = XmlParser.parseSignInResponse(xml("<signin><profile><uid>u1</uid><k>tok-1</k>"
				+ "<f>Alice</f><l>Anders</l><u>alice</u><email>alice@example.com</email><i>5</i>"
				+ "<a><i>1001</i><ss_uid>0:1001</ss_uid><u>alice_a</u><n>0</n></a><a><i>2001</i><ss_uid>1:2001</ss_uid><u>alice.b</u><n>1</n></a>"
				+ "</profile><supported_network><i>0</i><n>Shortpost</n></supported_network>"
				+ "<supported_network><i>1</i><n>Friendnet</n></supported_network><enAdv>1</enAdv></signin>"));
		assertFalse(handler.isError());
		UserProfile profile = handler.getProfile();
		assertEquals("alice", profile.getUsername());
		assertEquals("tok-1", profile.getPW_token());
		assertEquals("alice@example.com", profile.getEmail_address());
		// The profile's own i is 5, while each account inside it carries its own i (1001 and
		// 2001), so this also expects the nested values to leave the invite count alone.
		assertEquals(5, profile.getAvailableInvites());
		// Two a elements give two accounts, the two supported_network elements give two network
		// types, and enAdv 1 reads as true.
		assertEquals(2, profile.getAccounts().size());
		assertEquals(2, handler.getNetworkTypes().size());
		assertTrue(handler.getEnableAdvancedFeatures());
	}

	@Test
	public void updateItemGivesUserAttachmentAndComments() {
		SS_UserUpdatesResponseHandler handler = XmlParser.parseUserUpdatesResponse(xml("<updates><item><Q>itm1</Q><z>z1</z>"
				+ "<t>public</t><n>1</n><x>1700000000</x><s>Lunch at noon</s>"
				+ "<f><i>0:1003</i><z>1003</z><n>0</n><d>Carol Chen</d><U>carol_c</U><t>1</t></f><c>2</c>"
				+ "<a><n>photo.png</n><u>http://localhost/img/photo.png</u><c>At the lake</c></a>"
				+ "<m><i>cm1</i><n>0</n><f><z>1002</z><n>0</n><d>Bob Baker</d></f><t>Nice!</t><c>1700000100</c></m>"
				+ "<m><i>cm2</i><n>0</n><f><z>1001</z><n>0</n><d>Alice Anders</d></f><t>Agreed</t><c>1700000200</c></m>"
				+ "</item></updates>"));
		assertEquals(1, handler.getMessages().size());
		UpdateRecord item = handler.getMessages().get(0);
		assertEquals("itm1", item.getKey());
		assertEquals("Lunch at noon", item.getSummary());
		assertEquals("Carol Chen", item.getSrcUser().getDisplayName());
		// x is in seconds: 1700000000 × 1000 = 1700000000000 ms.
		assertEquals(1700000000000L, item.getCreatedTs());
		assertNotNull(item.getAttachment());
		assertEquals("http://localhost/img/photo.png", item.getAttachment().getUrl());
		// Two m elements give two comments, kept in document order, so index 0 is Bob's "Nice!".
		assertEquals(2, item.getComments().size());
		assertEquals("Nice!", item.getComments().get(0).text);
		assertEquals("Bob Baker", item.getComments().get(0).from.getDisplayName());
	}

	@Test
	public void errorDocumentGivesCodeAndMessage() {
		US_ErrorResponseBaseHandler handler = XmlParser.parseErrorResponse(xml("<error><code>112</code><message>Invalid invite code</message></error>"));
		assertTrue(handler.isError());
		assertEquals(112, handler.getErrorCode());
		assertEquals("Invalid invite code", handler.getErrorMsg());
		// A document whose root is not error parses to a handler that reports no error.
		assertFalse(XmlParser.parseErrorResponse(xml("<disabled>1</disabled>")).isError());
	}

	@Test
	public void adGivesItsPositionAndCampaign() {
		ApplicationAdExtension ad = XmlParser.parseAppiaAdsResponse(xml("<ppdAds><ppdAd><ppdCampaignDisplayOrder>2</ppdCampaignDisplayOrder>"
				+ "<ppdCampaignId>77</ppdCampaignId><productId>9</productId><androidPackageName>com.example.app</androidPackageName></ppdAd></ppdAds>")).getAds().get(0);
		// ppdCampaignDisplayOrder 2 becomes the recommended position.
		assertEquals(2, ad.getRecommendedPosition());
		// The key is built from the productId and the campaign id: "ap_" + 9 + "_" + 77.
		assertEquals("ap_9_77", ad.toUpdateRecord(0).getKey());
	}
}
