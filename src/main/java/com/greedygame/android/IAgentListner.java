/*
 * Callbacks the agent makes to the game: the init result, then download progress from 0 to 100 and
 * the download outcome.
 */
package com.greedygame.android;

/**
 * What the game is told by GreedyGameAgent.
 */
public interface IAgentListner {
    public void onInit(GreedyGameAgent.OnINIT_EVENT event);
    public void onProgress(float progress);
    public void onDownload(boolean success);
}
