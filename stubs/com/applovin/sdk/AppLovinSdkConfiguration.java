// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk): the configuration an init returns.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
