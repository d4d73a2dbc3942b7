/*
 * An immutable snapshot of the routing profiles: the provider profiles by id, in file order. Ids
 * are 1 to 64 characters of ASCII letters, digits, dot, underscore and hyphen, as the profile
 * payloads and the selection service accept them.
 */
package com.sx.sporeaimod.ai;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public record MindAIRoutingProfileCatalog(Map<String, MindAIProviderProfile> providerProfiles) {
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    public MindAIRoutingProfileCatalog {
        providerProfiles = Collections.unmodifiableMap(new LinkedHashMap<>(providerProfiles));
        providerProfiles.forEach((id, profile) -> {
            if (!validId(id)) throw new IllegalArgumentException("invalid profile id");
            Objects.requireNonNull(profile);
        });
    }

    public static boolean validId(String id) {
        return id != null && ID.matcher(id).matches();
    }
}
