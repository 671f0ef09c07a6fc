// Stand-in for the Unity LevelPlay SDK (com.unity3d.ads-mediation:mediation-sdk): the configuration an init returns.
package com.unity3d.mediation;

public class LevelPlayConfiguration {
}
