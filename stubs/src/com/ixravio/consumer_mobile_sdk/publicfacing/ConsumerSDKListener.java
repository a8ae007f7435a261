// Plain stand-in for the consumer SDK's ConsumerSDKListener (the SDK is not served): the two outcomes of the
// SDK's sign-in that its host activity receives.
package com.ixravio.consumer_mobile_sdk.publicfacing;

public interface ConsumerSDKListener {
    void onSuccess();

    void onFailure(String error);
}
