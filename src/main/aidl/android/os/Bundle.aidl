package android.os;

// Declares the framework parcelable so IInAppBillingService.aidl can import it.
parcelable Bundle;
