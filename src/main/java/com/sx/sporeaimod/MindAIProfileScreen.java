/*
 * Client-side form for viewing and changing which provider profile and request profile a single
 * mind uses. It reads a cached sync snapshot and a pending result from SporeaiClient.ClientData,
 * both keyed by the mind UUID, and sends request and set payloads to the server. A small State
 * machine drives the status text and which buttons are enabled. initForm builds the buttons,
 * applies any cached snapshot and asks for a fresh one; m_86600_ then consumes server results and
 * newly arrived snapshots, and renderForm draws the header, notices and status. Saves carry the
 * snapshot revision, and a stale-revision reply triggers an automatic reload.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class MindAIProfileScreen extends MindResponsiveFormScreen {
    /**
     * LOADING waits for a snapshot; READY_READ_ONLY covers archived or non-editable minds;
     * READY_EDITABLE is the only state in which cycling, managing and saving are allowed; SAVING
     * lasts from a set request until the next snapshot is applied; STALE follows a revision
     * conflict; ERROR covers every other failure.
     */
    private enum State {LOADING, READY_READ_ONLY, READY_EDITABLE, SAVING, STALE, ERROR}

    /**
     * Never null after construction, so equals and isBlank calls on it cannot throw; a blank value
     * sends requestSnapshot straight to ERROR.
     */
    private final String mindUuid;
    private final String fallbackMindName;
    private State state = State.LOADING;
    /**
     * currentSnapshot and observedSnapshot are always assigned together in applySnapshot. m_86600_
     * compares ClientData's snapshot to observedSnapshot by identity, so the same cached object is
     * not re-applied on every call, which would reset selections the user has cycled.
     */
    private MindAIProfilePayloads.SyncMindAIProfilePayload currentSnapshot;
    private MindAIProfilePayloads.SyncMindAIProfilePayload observedSnapshot;
    private List<ProfileChoice> providerChoices = List.of();
    private List<ProfileChoice> requestChoices = List.of();
    /**
     * An empty id selects the leading default entry that providerChoices and requestChoices always
     * insert at index 0.
     */
    private String selectedProviderProfileId = "";
    private String selectedRequestProfileId = "";
    /**
     * Refreshed from the snapshot on apply and on save, and sent with SetMindAIProfilePayload so
     * the server can detect edits made since this snapshot.
     */
    private long expectedRevision = 0L;
    private String statusMessage = Component.m_237115_("spore_ai.text.83072419136f").getString();
    /**
     * noticeHeight is the content height reported by the last panel draw; the scroll handler needs
     * it to clamp noticeScroll between frames.
     */
    private int noticeScroll;
    private int noticeHeight;

    private ProfileButton providerButton;
    private ProfileButton requestButton;
    private ProfileButton manageButton;
    private ProfileButton connectionButton;
    private ProfileButton saveButton;
    private ProfileButton reloadButton;
    private ProfileButton backButton;

    public MindAIProfileScreen(String mindUuid, String mindName) {
        super(Component.m_237115_("spore_ai.text.46d98ce7d08d"));
        // Normalising null to an empty string lets every later mindUuid.equals and isBlank call
        // run without a null check.
        this.mindUuid = mindUuid == null ? "" : mindUuid;
        this.fallbackMindName = mindName == null || mindName.isBlank()
                ? Component.m_237115_("spore_ai.text.ac498cfc20c7").getString()
                : mindName;
    }

    @Override
    protected int formWidth() {
        return 396;
    }

    @Override
    protected int formHeight() {
        return 390;
    }

    @Override
    protected void initForm() {
        // Centres a 380-wide panel. The top is clamped to 6 so it never leaves the screen; for
        // example, a height of 300 gives 150 - 182 = -32, which becomes 6. renderForm and
        // onFormScroll repeat this formula and must stay in step with it.
        int x = f_96543_ / 2 - 190;
        int y = Math.max(6, f_96544_ / 2 - 182);
        providerButton = m_142416_(new ProfileButton(
                x + 26, y + 96, 328, 22,
                Component.m_237115_("spore_ai.text.42ddcf9d0bbe"),
                () -> cycleProvider(1), false));
        requestButton = m_142416_(new ProfileButton(
                x + 26, y + 130, 328, 22,
                Component.m_237115_("spore_ai.text.85f15954d29a"),
                () -> cycleRequest(1), false));
        manageButton = m_142416_(new ProfileButton(
                x + 26, y + 226, 156, 22,
                Component.m_237115_("spore_ai.tokens.manage_profiles"),
                this::openProviderManager, false));
        // This button is not stored in a field, so updateButtonState never disables it; token
        // usage stays reachable in every state.
        m_142416_(new ProfileButton(
                x + 198, y + 226, 156, 22,
                Component.m_237115_("spore_ai.tokens.title"),
                () -> Minecraft.m_91087_().m_91152_(new TokenUsageScreen(this, mindUuid)), false));
        connectionButton = m_142416_(new ProfileButton(
                x + 26, y + 260, 328, 24,
                Component.m_237115_("spore_ai.connection.entry"),
                this::openConnectionTest, false));
        saveButton = m_142416_(new ProfileButton(
                x + 26, y + 294, 154, 24,
                Component.m_237115_("spore_ai.text.7d3a3c2b00ff"),
                this::saveSelection, true));
        reloadButton = m_142416_(new ProfileButton(
                x + 190, y + 294, 76, 24,
                Component.m_237115_("spore_ai.text.aee887434131"),
                this::reloadSnapshot, false));
        backButton = m_142416_(new ProfileButton(
                x + 276, y + 294, 78, 24,
                Component.m_237115_("spore_ai.text.572cf45ba436"),
                this::m_7379_, false));
        // Clearing first means a result left over from an earlier visit or save is not handled as
        // if it answered this screen.
        SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
        MindAIProfilePayloads.SyncMindAIProfilePayload cachedSnapshot = SporeaiClient.ClientData.mindAIProfile(mindUuid);
        if (cachedSnapshot != null) {
            // The cached snapshot is shown at once, but requestSnapshot(false) then sets LOADING.
            // The state therefore stays LOADING, with editing disabled, until m_86600_ sees a
            // snapshot object different from observedSnapshot.
            applySnapshot(cachedSnapshot);
        }
        requestSnapshot(false);
        updateButtonState();
    }

    @Override
    public void m_86600_() {
        // The result is handled before the snapshot so that a stale-revision reply can stop the
        // snapshot from being applied in the same call.
        MindAIProfilePayloads.MindAIProfileResultPayload result =
                SporeaiClient.ClientData.mindAIProfileResult(mindUuid);
        if (result != null) {
            handleServerResult(result);
            // Cleared after handling so each result drives the state only once.
            SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
            // After a stale reply, the reload request has already been sent; returning here keeps
            // STALE visible. The next new snapshot is applied later, and because the previous
            // state is STALE, applySnapshot picks the reloaded message.
            if (state == State.STALE) {
                updateButtonState();
                return;
            }
        }
        MindAIProfilePayloads.SyncMindAIProfilePayload snapshot =
                SporeaiClient.ClientData.mindAIProfile(mindUuid);
        // Identity, not equality, is compared: only a newly stored snapshot object is applied,
        // even if its contents match.
        if (snapshot != null && snapshot != observedSnapshot) {
            applySnapshot(snapshot);
        }
        updateButtonState();
    }

    /**
     * Sends a snapshot request for this mind. With preserveStaleState false, it also resets the
     * state to LOADING and shows the loading message; with true, it leaves the current state and
     * message as they are.
     */
    private void requestSnapshot(boolean preserveStaleState) {
        if (mindUuid.isBlank()) {
            state = State.ERROR;
            statusMessage = Component.m_237115_("spore_ai.text.46e716258706").getString();
            return;
        }
        if (!preserveStaleState) {
            state = State.LOADING;
            statusMessage = Component.m_237115_("spore_ai.text.83072419136f").getString();
        }
        PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(mindUuid));
    }

    private void reloadSnapshot() {
        requestSnapshot(false);
    }

    private void openConnectionTest() {
        // The connection test needs the mind's name from a snapshot and is refused for archived
        // minds, matching the enable rule in updateButtonState.
        if (currentSnapshot == null || currentSnapshot.archived()) {
            return;
        }
        // UUID.fromString throws IllegalArgumentException for a malformed id; that case shows the
        // same message as a blank id instead of opening the screen.
        try {
            Minecraft.m_91087_().m_91152_(new AIConnectionScreen(
                    this, UUID.fromString(mindUuid), currentSnapshot.mindName()));
        } catch (IllegalArgumentException invalid) {
            state = State.ERROR;
            statusMessage = Component.m_237115_("spore_ai.text.46e716258706").getString();
        }
    }

    private void openProviderManager() {
        Minecraft.m_91087_().m_91152_(new MindAIProviderProfileEditorScreen(this));
    }

    private void applySnapshot(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
        // Snapshots for a different mind are ignored, so a shared cache cannot overwrite this
        // screen's data.
        if (snapshot == null || !mindUuid.equals(snapshot.mindUuid())) {
            return;
        }
        // The state is captured before it is overwritten so the editable branch can tell a
        // completed save or a stale reload from an ordinary load.
        State previous = state;
        observedSnapshot = snapshot;
        currentSnapshot = snapshot;
        expectedRevision = snapshot.revision();
        // Applying a snapshot always resets both selections to the server's values, discarding any
        // unsaved cycling.
        selectedProviderProfileId = snapshot.providerProfileId();
        selectedRequestProfileId = snapshot.requestProfileId();
        providerChoices = providerChoices(snapshot);
        requestChoices = requestChoices(snapshot);
        if (snapshot.archived() || !snapshot.editable()) {
            state = State.READY_READ_ONLY;
            statusMessage = snapshot.archived()
                    ? Component.m_237115_("spore_ai.text.ae2724890620").getString()
                    : Component.m_237115_("spore_ai.text.347d83f5c825").getString();
        } else {
            state = State.READY_EDITABLE;
            // SAVING before means the save reached the server; STALE means a conflict reload
            // finished; anything else is a plain load.
            statusMessage = previous == State.SAVING
                    ? Component.m_237115_("spore_ai.text.e05ddf992cc5").getString()
                    : previous == State.STALE
                        ? Component.m_237115_("spore_ai.text.8a193d2f76b5").getString()
                        : Component.m_237115_("spore_ai.text.c6b8dc7d3bce").getString();
        }
    }

    private void saveSelection() {
        // Saving is only possible from READY_EDITABLE with a snapshot; the save button's enable
        // rule also requires isDirty.
        if (state != State.READY_EDITABLE || currentSnapshot == null) {
            return;
        }
        state = State.SAVING;
        statusMessage = Component.m_237115_("spore_ai.text.6bdb4435095e").getString();
        // The revision comes from the snapshot being edited, so the server compares against
        // exactly what the user saw.
        expectedRevision = currentSnapshot.revision();
        // Cleared before sending so an older result still in ClientData is not read as the answer
        // to this save.
        SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
        PacketDistributor.sendToServer(new MindAIProfilePayloads.SetMindAIProfilePayload(
                mindUuid, selectedProviderProfileId, selectedRequestProfileId, expectedRevision));
        updateButtonState();
    }

    private void handleServerResult(
            MindAIProfilePayloads.MindAIProfileResultPayload result) {
        if (result == null || !mindUuid.equals(result.mindUuid())) {
            return;
        }
        // Success keeps the screen in SAVING with buttons mostly disabled; it leaves SAVING only
        // when the updated snapshot arrives and applySnapshot shows the saved message.
        if (result.success()) {
            state = State.SAVING;
            statusMessage = Component.m_237115_("spore_ai.text.0fc52864b707").getString();
            return;
        }
        // The reload is sent directly rather than through requestSnapshot(false), which would
        // replace STALE with LOADING and lose the conflict message.
        if ("STALE_REVISION".equals(result.reasonCode())) {
            state = State.STALE;
            statusMessage = Component.m_237115_("spore_ai.text.ba4ef6a17bf1").getString();
            PacketDistributor.sendToServer(
                    new MindAIProfilePayloads.RequestMindAIProfilePayload(mindUuid));
            return;
        }
        state = State.ERROR;
        // Known reason codes map to fixed messages; any other code is appended to a generic
        // message so it is still shown to the user.
        statusMessage = switch (result.reasonCode()) {
            case "NO_PERMISSION" -> Component.m_237115_("spore_ai.text.a6cf028c1c44").getString();
            case "ARCHIVED_MIND" -> Component.m_237115_("spore_ai.text.e6026a91b385").getString();
            case "PROFILE_NOT_FOUND" -> Component.m_237115_("spore_ai.text.531214585644").getString();
            case "MIND_NOT_FOUND" -> Component.m_237115_("spore_ai.text.34c19dade44a").getString();
            default -> Component.m_237115_("spore_ai.text.6ade7baf8737").getString() + result.reasonCode();
        };
    }

    /**
     * Moves the selection by direction, wrapping at both ends with floorMod. With 3 choices, index
     * 2 plus 1 gives floorMod(3, 3) = 0, and index 0 minus 1 gives 2. A selection missing from the
     * list counts as index 0, so the first press lands on index 1. Lists of size 1 hold only the
     * default entry and are left alone.
     */
    private void cycleProvider(int direction) {
        if (state != State.READY_EDITABLE || providerChoices.size() <= 1) {
            return;
        }
        int current = indexOf(providerChoices, selectedProviderProfileId);
        if (current < 0) {
            current = 0;
        }
        int next = Math.floorMod(current + direction, providerChoices.size());
        selectedProviderProfileId = providerChoices.get(next).profileId();
        updateButtonState();
    }

    /**
     * Same wrapping rule as cycleProvider, applied to the request choices and selection.
     */
    private void cycleRequest(int direction) {
        if (state != State.READY_EDITABLE || requestChoices.size() <= 1) {
            return;
        }
        int current = indexOf(requestChoices, selectedRequestProfileId);
        if (current < 0) {
            current = 0;
        }
        int next = Math.floorMod(current + direction, requestChoices.size());
        selectedRequestProfileId = requestChoices.get(next).profileId();
        updateButtonState();
    }

    /**
     * Recomputes every enable flag and button label from the current state and selections; every
     * path that changes state or a selection ends here. The null checks let it run before initForm
     * has created the buttons.
     */
    private void updateButtonState() {
        boolean editable = state == State.READY_EDITABLE;
        if (providerButton != null) {
            // More than one choice is needed because index 0 is always the default entry, so size
            // 1 means there is nothing to switch to.
            providerButton.f_93623_ = editable && providerChoices.size() > 1;
            providerButton.m_93666_(Component.m_237110_(
                    "spore_ai.text.226ca9448f9b", providerLabel()));
        }
        if (requestButton != null) {
            requestButton.f_93623_ = editable && requestChoices.size() > 1;
            requestButton.m_93666_(Component.m_237110_(
                    "spore_ai.text.48d337edb1ce", requestLabel()));
        }
        if (manageButton != null) {
            manageButton.f_93623_ = editable;
        }
        if (connectionButton != null) {
            // Unlike editing, the connection test also works in read-only mode; only a missing
            // snapshot, an archived mind or an in-flight save disables it.
            connectionButton.f_93623_ = currentSnapshot != null
                    && !currentSnapshot.archived()
                    && state != State.SAVING;
        }
        if (saveButton != null) {
            saveButton.f_93623_ = editable && isDirty();
        }
        if (reloadButton != null) {
            // Reload stays enabled in ERROR and STALE so the user can always recover, but not
            // during a save.
            reloadButton.f_93623_ = state != State.SAVING;
        }
        if (backButton != null) {
            backButton.f_93623_ = true;
        }
    }

    /**
     * True when either selected id differs from the snapshot's stored id; false when there is no
     * snapshot.
     */
    private boolean isDirty() {
        return currentSnapshot != null
                && (!selectedProviderProfileId.equals(currentSnapshot.providerProfileId())
                || !selectedRequestProfileId.equals(currentSnapshot.requestProfileId()));
    }

    /**
     * Builds the provider list: a default entry with an empty id first, then the server's options,
     * using the profile id as the label when the display name is blank. If the mind's current
     * profile is not among the options, it is appended so it can still be labelled and reselected.
     * The result is an unmodifiable copy.
     */
    private List<ProfileChoice> providerChoices(
            MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
        List<ProfileChoice> choices = new ArrayList<>();
        choices.add(new ProfileChoice("",
                Component.m_237115_("spore_ai.text.2325a4fd6ee2").getString(), ""));
        for (MindAIProfilePayloads.ProviderOption option : snapshot.providerOptions()) {
            String label = option.displayName().isBlank() ? option.profileId() : option.displayName();
            choices.add(new ProfileChoice(option.profileId(), label, option.publicModelName()));
        }
        if (!snapshot.providerProfileId().isBlank()
                && indexOf(choices, snapshot.providerProfileId()) < 0) {
            String label = snapshot.providerDisplayName().isBlank()
                    ? Component.m_237115_("spore_ai.text.8b59573aec55").getString()
                    : snapshot.providerDisplayName();
            choices.add(new ProfileChoice(snapshot.providerProfileId(), label,
                    snapshot.providerPublicModelName()));
        }
        return List.copyOf(choices);
    }

    private List<ProfileChoice> requestChoices(
            MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
        List<ProfileChoice> choices = new ArrayList<>();
        choices.add(new ProfileChoice("",
                Component.m_237115_("spore_ai.text.8aec725494de").getString(), ""));
        for (MindAIProfilePayloads.RequestOption option : snapshot.requestOptions()) {
            String label = option.displayName().isBlank() ? option.profileId() : option.displayName();
            // The token cap detail appears only for a positive cap; zero or negative caps give an
            // empty detail.
            String detail = option.maxOutputTokensCap() > 0
                    ? Component.m_237115_("spore_ai.text.0c69edbc8283").getString()
                    + option.maxOutputTokensCap() : "";
            choices.add(new ProfileChoice(option.profileId(), label, detail));
        }
        // Same rule as for providers: a current request profile missing from the options is
        // appended. Its detail is always empty because only display data from the snapshot is
        // available.
        if (!snapshot.requestProfileId().isBlank()
                && indexOf(choices, snapshot.requestProfileId()) < 0) {
            String label = snapshot.requestDisplayName().isBlank()
                    ? Component.m_237115_("spore_ai.text.d041670da209").getString()
                    : snapshot.requestDisplayName();
            choices.add(new ProfileChoice(snapshot.requestProfileId(), label, ""));
        }
        return List.copyOf(choices);
    }

    /**
     * Uses the matching choice's label, joined to a non-blank detail with a middle dot. It falls
     * back to the snapshot's own provider fields only when the selected id is not in the list.
     */
    private String providerLabel() {
        ProfileChoice choice = choice(providerChoices, selectedProviderProfileId);
        if (choice != null) {
            return choice.detail().isBlank() ? choice.label()
                    : choice.label() + " \u00b7 " + choice.detail();
        }
        if (currentSnapshot == null) {
            return Component.m_237115_("spore_ai.text.346ff60e6c7c").getString();
        }
        if (!currentSnapshot.providerPublicModelName().isBlank()) {
            return currentSnapshot.providerDisplayName() + " \u00b7 "
                    + currentSnapshot.providerPublicModelName();
        }
        return currentSnapshot.providerDisplayName().isBlank()
                ? Component.m_237115_("spore_ai.text.2325a4fd6ee2").getString()
                : currentSnapshot.providerDisplayName();
    }

    /**
     * Same lookup as providerLabel; the fallback uses only the request display name, or the
     * default label when that is blank.
     */
    private String requestLabel() {
        ProfileChoice choice = choice(requestChoices, selectedRequestProfileId);
        if (choice != null) {
            return choice.detail().isBlank()
                    ? choice.label() : choice.label() + " \u00b7 " + choice.detail();
        }
        if (currentSnapshot == null) {
            return Component.m_237115_("spore_ai.text.346ff60e6c7c").getString();
        }
        return currentSnapshot.requestDisplayName().isBlank()
                ? Component.m_237115_("spore_ai.text.8aec725494de").getString()
                : currentSnapshot.requestDisplayName();
    }

    /**
     * Checks run in priority order: no snapshot, archived (split by whether any provider
     * information survives), then the default provider versus a chosen profile. The last check
     * uses the unsaved selection, so the notice changes as the user cycles.
     */
    private String modeNotice() {
        if (currentSnapshot == null) {
            return Component.m_237115_("spore_ai.text.e077208e4d54").getString();
        }
        if (currentSnapshot.archived()) {
            if (currentSnapshot.providerDisplayName().isBlank()
                    && currentSnapshot.providerPublicModelName().isBlank()) {
                return Component.m_237115_("spore_ai.text.f0c6a825ce0b").getString();
            }
            return Component.m_237115_("spore_ai.text.d7113f175f94").getString();
        }
        if (selectedProviderProfileId.isBlank()) {
            return Component.m_237115_("spore_ai.text.9f2293660f9a").getString();
        }
        return Component.m_237115_("spore_ai.text.dc78cd3032ba").getString();
    }

    private String profileAvailabilityNotice() {
        if (currentSnapshot == null) {
            return "";
        }
        // A list of size 1 holds only the default entry, meaning the server offered no provider
        // profiles.
        if (providerChoices.size() <= 1) {
            return Component.m_237115_("spore_ai.text.829a8fe768fc").getString();
        }
        return Component.m_237115_("spore_ai.text.bdda8e328767").getString();
    }

    private String lifecycleNoticePrimary() {
        return Component.m_237115_("spore_ai.text.64dadbc8664f").getString();
    }

    private String lifecycleNoticePermanent() {
        return Component.m_237115_("spore_ai.text.6fb0d6b1b8ad").getString();
    }

    private String compact(String value) {
        return Minecraft.m_91087_().f_91062_.m_92834_(
                value == null ? "" : value, 336);
    }

    /**
     * Linear search by profile id that returns the first match, so a duplicate id always resolves
     * to its earliest entry; a null id returns -1.
     */
    private static int indexOf(List<ProfileChoice> choices, String profileId) {
        if (profileId == null) {
            return -1;
        }
        for (int index = 0; index < choices.size(); index++) {
            if (profileId.equals(choices.get(index).profileId())) {
                return index;
            }
        }
        return -1;
    }

    private static ProfileChoice choice(List<ProfileChoice> choices, String profileId) {
        int index = indexOf(choices, profileId);
        return index < 0 ? null : choices.get(index);
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    protected void renderForm(
            GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Panel geometry must match initForm and onFormScroll; the panel is 380 by 374 from its
        // clamped top-left corner.
        int x = f_96543_ / 2 - 190;
        int y = Math.max(6, f_96544_ / 2 - 182);
        int right = x + 380;
        int bottom = y + 374;
        graphics.m_280509_(x, y, right, bottom, -535554286);
        graphics.m_280509_(x, y, right, y + 3, -7586514);
        graphics.m_280509_(x, bottom - 3, right, bottom, -11774930);
        // A backdrop spanning y+46 to y+218, behind the header lines, the two profile buttons and
        // the notice panel.
        graphics.m_280509_(x + 14, y + 46, right - 14, y + 218, -1239080678);
        MindFormText.wrapped(graphics, f_96547_, f_96539_, x + 26, y + 12, 328,
                10, -1582920, true, mouseX, mouseY);
        // The snapshot's name is preferred; the constructor's fallback name is used until a
        // snapshot with a non-blank name arrives.
        String mindName = currentSnapshot == null || currentSnapshot.mindName().isBlank()
                ? fallbackMindName : currentSnapshot.mindName();
        MindFormText.wrapped(graphics, f_96547_,
                Component.m_237113_(mindName + "  \u00b7  #" + shortUuid()),
                x + 26, y + 28, 328, 18, -2520205, true, mouseX, mouseY);
        MindFormText.wrapped(graphics, f_96547_,
                Component.m_237110_("spore_ai.text.8e7752dc078a", stateText()),
                x + 26, y + 54, 328, 10, -4209265, false, mouseX, mouseY);
        MindFormText.wrapped(graphics, f_96547_, Component.m_237110_(
                        "spore_ai.text.8cf88448fd6b", permissionText()),
                x + 26, y + 70, 208, 20, -6445702, false, mouseX, mouseY);
        MindFormText.wrapped(graphics, f_96547_, Component.m_237110_(
                        "spore_ai.text.f1ce292813cf",
                        currentSnapshot == null ? "-" : currentSnapshot.revision()),
                x + 246, y + 70, 108, 20, -6445702, false, mouseX, mouseY);
        // With no snapshot, a placeholder readiness view with both flags false and configuration
        // "UNAVAILABLE" fills the readiness notices.
        MindAIReadinessView readiness = currentSnapshot == null
                ? new MindAIReadinessView(false, false, "UNAVAILABLE")
                : currentSnapshot.readiness();
        List<MindFormText.Block> notices = List.of(
                new MindFormText.Block(Component.m_237110_(
                        "spore_ai.mind_readiness.overview",
                        Component.m_237115_(readiness.aiEnabled()
                                ? "spore_ai.mind_readiness.enabled" : "spore_ai.mind_readiness.offline"),
                        Component.m_237115_(readiness.independent()
                                ? "spore_ai.mind_readiness.independent" : "spore_ai.mind_readiness.global")),
                        -4209265),
                new MindFormText.Block(Component.m_237115_(readiness.translationKey()),
                        readiness.configuration().equals("CONFIGURED") ? -4673898 : -3040378),
                new MindFormText.Block(
                        Component.m_237115_("spore_ai.mind_readiness.saved_notice"),
                        -7366544),
                new MindFormText.Block(Component.m_237113_(modeNotice()),
                        selectedProviderProfileId.isBlank() ? -4673898 : -2055820),
                new MindFormText.Block(Component.m_237113_(
                        profileAvailabilityNotice()), -3040378),
                new MindFormText.Block(Component.m_237113_(
                        lifecycleNoticePrimary()), -7366544),
                new MindFormText.Block(Component.m_237113_(
                        lifecycleNoticePermanent()), -3040378));
        // The panel is drawn in a 58-pixel viewport at y+160 and returns its content height. The
        // scroll is re-clamped right after each draw because the notice text, and so its height,
        // changes with state and selection.
        noticeHeight = MindFormText.panel(graphics, f_96547_, notices,
                x + 26, y + 160, 328, 58, noticeScroll);
        noticeScroll = MindTextViewport.scroll(noticeScroll, noticeHeight, 58);
        MindFormText.wrapped(graphics, f_96547_, Component.m_237113_(statusMessage),
                x + 26, y + 326, 328, 18,
                state == State.ERROR || state == State.STALE
                        ? -1865096 : -4673898, true, mouseX, mouseY);
        MindFormText.wrapped(graphics, f_96547_, Component.m_237115_(
                        "spore_ai.text.420a58aef638"), x + 26,
                y + 348, 328, 20, -6445702, true, mouseX, mouseY);
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Handles wheel input only inside the notice panel's rectangle, x+26 to x+354 and y+160 to
     * y+218. Outside it, or with a zero delta, it returns false so the event is not consumed. Only
     * the sign of scrollY is used, so a delta of 3.0 moves one step, just as 1.0 does; a positive
     * delta lowers noticeScroll toward the top before clamping.
     */
    @Override
    protected boolean onFormScroll(
            double mouseX, double mouseY, double scrollX, double scrollY) {
        int x = f_96543_ / 2 - 190;
        int y = Math.max(6, f_96544_ / 2 - 182);
        if (mouseX < x + 26 || mouseX >= x + 354
                || mouseY < y + 160 || mouseY >= y + 218 || scrollY == 0.0) {
            return false;
        }
        // Scroll the notice panel three lines per wheel step
        noticeScroll = MindTextViewport.scroll(
                noticeScroll - (int) Math.signum(scrollY) * f_96547_.f_92710_ * 3,
                noticeHeight, 58);
        return true;
    }

    /**
     * Maps each State constant to its label; the switch covers every constant, so adding a state
     * requires adding a case here.
     */
    private String stateText() {
        return switch (state) {
            case LOADING -> Component.m_237115_("spore_ai.text.465c03b272ea").getString();
            case READY_READ_ONLY -> Component.m_237115_(
                    "spore_ai.text.3b5ec3533b0e").getString();
            case READY_EDITABLE -> Component.m_237115_(
                    "spore_ai.text.f558463f1f3f").getString();
            case SAVING -> Component.m_237115_("spore_ai.text.a1a1720d3eb5").getString();
            case STALE -> Component.m_237115_("spore_ai.text.3264f267f8d5").getString();
            case ERROR -> Component.m_237115_("spore_ai.text.0bc1fb72ae1b").getString();
        };
    }

    /**
     * Unknown permission modes fall through to a generic label rather than failing.
     */
    private String permissionText() {
        if (currentSnapshot == null) {
            return Component.m_237115_("spore_ai.text.465c03b272ea").getString();
        }
        return switch (currentSnapshot.permissionMode()) {
            case "GLOBAL_ALLOWLIST" -> Component.m_237115_(
                    "spore_ai.text.0852550e3664").getString();
            case "PER_MIND_ALLOWLIST" -> Component.m_237115_(
                    "spore_ai.text.c369b4d7301a").getString();
            case "OP_ONLY" -> Component.m_237115_("spore_ai.text.7f0dd12bee02").getString();
            default -> Component.m_237115_("spore_ai.text.a8d426bba18b").getString();
        };
    }

    /**
     * Shows at most the first 8 characters of the id in the header; a blank id yields an empty
     * suffix.
     */
    private String shortUuid() {
        return mindUuid.length() <= 8 ? mindUuid : mindUuid.substring(0, 8);
    }

    /**
     * The back button is wired to this method, so leaving always opens a new MindMonitorScreen.
     */
    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(new MindMonitorScreen());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Only passes its arguments to MindFormButton; primary is true only for the save button.
     */
    private static final class ProfileButton extends MindFormButton {
        private ProfileButton(
                int x, int y, int width, int height, Component message,
                Runnable onPress, boolean primary) {
            super(x, y, width, height, message, onPress, primary);
        }
    }

    /**
     * One selectable entry: profileId is empty for the default entry, and a non-blank detail is
     * appended after the label with a middle dot.
     */
    private record ProfileChoice(String profileId, String label, String detail) {
    }
}
