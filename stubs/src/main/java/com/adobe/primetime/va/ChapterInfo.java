// Stand-in for Adobe's video heartbeat library (com.adobe.primetime.va), which is not served:
// a chapter's details.
package com.adobe.primetime.va;

public class ChapterInfo {
    public String name;
    public Double length;
    public Long position;
}
