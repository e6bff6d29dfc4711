/*
 * Turns the stored JSON into a ServerConfigprov with one ServerDetailsprov for each array element,
 * in file order. A problem in any entry discards the whole result, so callers get either every
 * server or null, never part of the list.
 */
package com.pribebex.provisioningclass;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import opt.log.OmLogger;

/**
 * Reads the stored server configuration: the file CONFIG_FILE_NAME in the app's files folder, a
 * JSON array with one object a server, for example
 * {"ServerName": "Home", "ServerIP": "127.0.0.1", "ServerPortAndProtocol": "1194/6",
 * "SniList": ["www.example.org"], "Certificate": "-----BEGIN CERTIFICATE-----..."}.
 */
public class InformationProv {
    private static final String SNI_LIST = "SniList";
    private static final String CERTIFICATE = "Certificate";

    /**
     * Null when no configuration is stored or it can't be read.
     */
    public static ServerConfigprov fetchServerConfig(Context context) {
        File file = new File(context.getFilesDir(), ConstantsProv.CONFIG_FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            ServerConfigprov config = new ServerConfigprov();
            for (int i = 0; i < array.length(); i++) {
                JSONObject server = array.getJSONObject(i);
                // "1194/6" splits into port 1194 and protocol 6; trim allows spaces around the
                // slash, and text without a slash fails at index 1, which the catch turns into
                // null.
                String[] portAndProtocol = server.getString(ConstantsProv.SERVERPORTANDPROTOCOL).split("/");
                List<String> sniList = new ArrayList<>();
                // SniList is optional; when it is absent the server gets an empty list.
                JSONArray sni = server.optJSONArray(SNI_LIST);
                for (int j = 0; sni != null && j < sni.length(); j++) {
                    sniList.add(sni.getString(j));
                }
                // Certificate is optional too and becomes null when absent.
                config.servers.add(new ServerDetailsprov(server.getString(ConstantsProv.SERVERNAME),
                        server.getString(ConstantsProv.SERVERIP), Integer.parseInt(portAndProtocol[0].trim()),
                        Integer.parseInt(portAndProtocol[1].trim()), sniList, server.optString(CERTIFICATE, null)));
            }
            return config;
        } catch (Exception e) {
            // Read, JSON, number and index errors all end here.
            OmLogger.logger.error("Unreadable server configuration: " + ConstantsProv.catchExceptionStackTrace(e));
            return null;
        }
    }
}
