/*
 * Parses an update manifest and refuses it unless every check passes: schema version 1,
 * UpdateChannel's channel check, UpdatePolicy.validate, which receives the URL, package, codes,
 * size, hash and SDK levels, and the text limits.
 */
package icu.cicilc.codexpocket;

import android.os.Build;

import org.json.JSONObject;

final class ReleaseInfo {
    final String url,hash,version,notes;
    final long code,size;
    final JSONObject json;

    ReleaseInfo(JSONObject json, String server, String packageId, long installedCode,
            String installedChannel, String selectedChannel) throws Exception {
        if (json.getInt("schema_version")!=1) throw new IllegalArgumentException("更新格式暂不支持");
        url=json.getString("apk_url");hash=json.getString("sha256");version=json.getString("version_name");
        notes=json.optString("notes","");code=json.getLong("version_code");
        size=json.getLong("size_bytes");
        UpdateChannel.validate(selectedChannel,json.optString("channel","stable"),version);
        UpdatePolicy.validate(server,url,json.getString("package_id"),packageId,code,
                installedCode,size,hash,json.getInt("min_sdk"),Build.VERSION.SDK_INT,
                UpdateChannel.switching(installedChannel,selectedChannel));
        // Version names over 80 characters or notes over 8000 are rejected.
        if (version.length()>80||notes.length()>8000)
            throw new IllegalArgumentException("更新说明过长");
        // json is stored last, so an instance exists only for a manifest that passed every check.
        this.json=json;
    }
}
