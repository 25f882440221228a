// Stand-in for the PPCS P2P SDK's network-detect struct (com.p2p.pppp_api, native, not served).
package com.p2p.pppp_api;

public class st_PPCS_NetInfo {
    public int bFlagInternet;
    public int bFlagHostResolved;
    public int bFlagServerHello;
    public int NAT_Type;
    public String myLanIP = "";
    public String myWanIP = "";
    public int lanPort;
    public int wanPort;

    public int getbFlagInternet() { return bFlagInternet; }
    public int getbFlagHostResolved() { return bFlagHostResolved; }
    public int getbFlagServerHello() { return bFlagServerHello; }
    public int getNAT_Type() { return NAT_Type; }
}
