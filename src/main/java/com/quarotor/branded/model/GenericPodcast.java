package com.quarotor.branded.model;

/**
 * Class Description:  A podcast episode: its show, its title and the address of its audio
 */
public class GenericPodcast {
    /**
     * Immutable. Any field may be null; Analytics leaves null fields out of its events.
     */
    private final String show;
    private final String title;
    private final String audioUrl;

    public GenericPodcast(String show, String title, String audioUrl) {
        this.show = show;
        this.title = title;
        this.audioUrl = audioUrl;
    }

    public String getShow() {
        return show;
    }

    public String getTitle() {
        return title;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
