package com.evmevik.burin.desktop.model;

/// Is there a SIGNED-IN account, and if so, is it good standing? "Waiting on an email confirmation" and "the plan has
/// lapsed" both mean no sync work happens, but they're opposite situations for telling the person what to do next:
/// confirm their address versus renew, so the model keeps the difference.
public sealed interface CloudAccountState permits CloudAccountState.Unknown, CloudAccountState.SignedOut, CloudAccountState.Live, CloudAccountState.Lapsed {

    static final CloudAccountState UNKNOWN = new Unknown();
    static final CloudAccountState SIGNED_OUT = new SignedOut();

    /**
     * Unknown covers the time before any account answer, so it is kept apart from SignedOut.
     */
    record Unknown() implements CloudAccountState {}
    record SignedOut() implements CloudAccountState {}

    record Live(String id) implements CloudAccountState {}

    /**
     * emailUnverified tells a lapse awaiting email confirmation from one that needs renewing.
     */
    record Lapsed(String id, boolean emailUnverified) implements CloudAccountState {}
}
