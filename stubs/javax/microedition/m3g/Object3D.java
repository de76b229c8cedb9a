package javax.microedition.m3g;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; a setter keeps its value only where a getter returns it, and nothing is drawn. */
public abstract class Object3D {
    private int userID;
    private AnimationTrack[] tracks = new AnimationTrack[0];

    public int animate(int time) {
        return 0;
    }

    public void addAnimationTrack(AnimationTrack track) {
        AnimationTrack[] grown = new AnimationTrack[tracks.length + 1];
        System.arraycopy(tracks, 0, grown, 0, tracks.length);
        grown[tracks.length] = track;
        tracks = grown;
    }

    public int getAnimationTrackCount() {
        return tracks.length;
    }

    public AnimationTrack getAnimationTrack(int index) {
        return tracks[index];
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }
}
