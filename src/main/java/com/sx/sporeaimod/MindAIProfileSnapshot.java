/*
 * What a viewer sees of a mind's AI profile: the mind, whether it is archived and editable for the
 * viewer, the permission mode, the routing revision a change must name, the selected profile ids
 * with their public infos, the profiles the viewer may choose (editors only), and the readiness.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIProviderProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRequestProfilePublicInfo;

import java.util.Map;
import java.util.UUID;

public record MindAIProfileSnapshot(UUID mindId, String mindName, boolean archived, boolean editable,
                                    MindAIProfilePermissionMode permissionMode, long revision,
                                    String providerProfileId, String requestProfileId,
                                    MindAIProviderProfilePublicInfo providerInfo,
                                    MindAIRequestProfilePublicInfo requestInfo,
                                    Map<String, MindAIProviderProfilePublicInfo> providerOptions,
                                    Map<String, MindAIRequestProfilePublicInfo> requestOptions,
                                    MindAIReadinessView readiness) {}
