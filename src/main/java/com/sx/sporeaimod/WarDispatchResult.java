/* The answer to a war dispatch request: success, or a denial with its reason and the reason's arguments. */
package com.sx.sporeaimod;

import java.util.List;

public record WarDispatchResult(String reason, List<Object> arguments) {
    public static WarDispatchResult denied(String reason, Object... arguments) {
        return new WarDispatchResult(reason, List.of(arguments));
    }

    public static WarDispatchResult success() {
        return new WarDispatchResult("success", List.of());
    }
}
