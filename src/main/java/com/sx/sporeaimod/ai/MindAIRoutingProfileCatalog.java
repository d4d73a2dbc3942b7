/*
 * An immutable snapshot of the routing profiles: the provider profiles and the request profiles by
 * id, in file order. Ids are 1 to 64 characters of ASCII letters, digits, dot, underscore and
 * hyphen, as the profile payloads and the selection service accept them. The public infos leave
 * out the base URL and key and cut names to the 128 characters the profile payloads carry.
 */
package com.sx.sporeaimod.ai;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public record MindAIRoutingProfileCatalog(Map<String, MindAIProviderProfile> providerProfiles,
                                          Map<String, MindAIRequestProfile> requestProfiles) {
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    public MindAIRoutingProfileCatalog {
        providerProfiles = checked(providerProfiles);
        requestProfiles = checked(requestProfiles);
    }

    private static <P> Map<String, P> checked(Map<String, P> profiles) {
        profiles = Collections.unmodifiableMap(new LinkedHashMap<>(profiles));
        profiles.forEach((id, profile) -> {
            if (!validId(id)) throw new IllegalArgumentException("invalid profile id");
            Objects.requireNonNull(profile);
        });
        return profiles;
    }

    public static boolean validId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    public MindAIProviderProfile providerProfile(String id) { return providerProfiles.get(id); }

    public MindAIRequestProfile requestProfile(String id) { return requestProfiles.get(id); }

    public MindAIProviderProfilePublicInfo providerPublicInfo(String id) {
        MindAIProviderProfile profile = providerProfile(id);
        return profile == null ? null : new MindAIProviderProfilePublicInfo(cut(profile.displayName()), cut(profile.model()));
    }

    public MindAIRequestProfilePublicInfo requestPublicInfo(String id) {
        MindAIRequestProfile profile = requestProfile(id);
        return profile == null ? null : new MindAIRequestProfilePublicInfo(cut(profile.displayName()), profile.maxOutputTokens());
    }

    private static String cut(String text) {
        return text.substring(0, Math.min(128, text.length()));
    }
}
