/**
 * Stand-in for the sound device, which these machines lack: prints one line for each sound and
 * music track it is asked to play.
 */
public final class Audio
{
    public void play(int sound)
    {
        System.out.println("sound " + sound);
    }

    public void playTrack(int track, boolean loop)
    {
        System.out.println("track " + track);
    }
}
