/*
 * The replacement of the app-ads feed (a stand-in written for tests and runs, on this machine in
 * place of the outside ad host): GET /getAds answers the campaigns seeded as "appad" records,
 * at most totalCampaignsRequested of them, as the <ppdAds> document the app's ad parser reads.
 */
package com.calbevo.stubs.backend;

import com.calbevo.stubs.backend.BackendServer.Req;
import com.calbevo.stubs.backend.BackendServer.Resp;

final class Ads {
    private Ads() {
    }

    static Resp getAds(Store st, Req r) {
        int max;
        try {
            max = Integer.parseInt(r.arg("totalCampaignsRequested", "10"));
        } catch (NumberFormatException e) {
            return Resp.error(400, "Bad totalCampaignsRequested");
        }
        Xml x = new Xml().open("ppdAds");
        int position = 1;
        for (Store.AppAd ad : st.appAds) {
            if (position > max) break;
            x.open("ppdAd")
                .leaf("clickProxyURL", r.url("/apps/" + ad.packageName))
                .leaf("ppdCampaignDisplayOrder", position++)
                .leaf("ppdCampaignId", ad.campaignId)
                .leaf("productDescription", ad.description)
                .leaf("productName", ad.title)
                .leaf("productThumbnail", r.url("/img/" + ad.packageName + ".png"))
                .leaf("settledPricePerDownload", ad.price)
                .leaf("androidPackageName", ad.packageName)
                .leaf("categoryName", ad.category)
                .leaf("productId", ad.productId)
                .close("ppdAd");
        }
        return Resp.xml(x.close("ppdAds").toString());
    }
}
