/*
 * Sends the player's server and role details to the web API on a new thread, but only when a
 * non-empty access token is saved. The request result is not returned or reported.
 */
package com.ellanix.sdk.service;

import com.ellanix.sdk.common.EllanixWebImplement;
import com.ellanix.sdk.utils.EllanixLocalSaveUtil;

public class EllanixUserGameService {

    public static void updateUserGameInfo(final String serverId, final String serverName, final String roleName, final String roleLevel) {
        String accessToken = EllanixLocalSaveUtil.getSpfi("accessToken");
        // With no saved token, or an empty one, the call does nothing.
        if (accessToken != null && !accessToken.equals("")) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    EllanixWebImplement.updateUserGameInfo(serverId, serverName, roleName, roleLevel);
                }
            };
            thread.start();
        }

    }

}
