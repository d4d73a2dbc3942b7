/* Which deployable Spore units are calamities, the great units a mind deploys one at a time. */
package com.sx.sporeaimod;

import java.util.Set;

public final class CalamityDeploymentService {
    private static final Set<String> CALAMITIES = Set.of("spore:sieger");

    private CalamityDeploymentService() {}

    public static boolean isKnownCalamityId(String id) { return CALAMITIES.contains(id); }
}
