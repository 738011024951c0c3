import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*************************************************************************
 * class MusicPlayer
 *************************************************************************/
public final class MusicPlayer
{

	/*
	 * ------------------------------------------------------------------------
	 * 필드(변수) 선언
	 * -----------------------------------------------------------------------
	 */

	// MIDI 음악을 재생하는 데 사용되는 객체
	private Player			player	= null;

	// MIDI 음악 파일을 읽기 위한 스트림
	private InputStream		stream	= null;

	// 재생할 음악의 MIME 타입을 지정
	private String			mimeType;

	// 현재 재생 중인 음악 파일의 경로
	private String			trackPath;

	// 음악 재생 여부를 제어하는 플래그 -> 기본값은 true (음악 재생 허용)
	private boolean			soundEnabled;



	/*
	 * ------------------------------------------------------------------------
	 * 생성자
	 * -----------------------------------------------------------------------
	 */
	public MusicPlayer()
	{
		player = null;
		stream = null;
		mimeType = "audio/midi";
		trackPath = "";
		soundEnabled = true;
	}



	/*
	 * ------------------------------------------------------------------------
	 * 음악 재생 허용/차단 설정
	 * -----------------------------------------------------------------------
	 */
	public final void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;
	}



	/*
	 * ------------------------------------------------------------------------
	 * 음악 재생 허용/차단 상태 반환
	 * -----------------------------------------------------------------------
	 */
	public final boolean isSoundEnabled()
	{
		return soundEnabled;
	}


	/*
	 * ------------------------------------------------------------------------
	 * 음악 재생 메서드
	 * -----------------------------------------------------------------------
	 */
	public final synchronized void playTrack(int trackId)
	{
		// Ids outside 0-6 return before anything is released, so the current track keeps playing.
		switch (trackId)
		{
			// 스테이지 음악: /sound/stage0.mid ~ /sound/stage4.mid
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				// trackPath에 재생할 MIDI 파일의 경로를 설정
				trackPath = "/sound/stage" + trackId + ".mid";
				break;

			// 메뉴 음악
			case 5:
			case 6:
				// 타이틀 화면용 배경 음악 (title.mid)
				trackPath = "/sound/title.mid";
				break;

			default:
				// 잘못된 trackId가 들어오면 함수 종료
				return;
		}

		// 음악 재생이 허용된 경우 (soundEnabled == true)
		if (soundEnabled)
		{
			// With sound disabled, trackPath still changes, but a track already playing is not
			// stopped here; release() must be called for that.
			boolean success = false;
			int attempts = 0;

			// 음악이 성공적으로 재생될 때까지 반복
			while (!success && attempts++ < 3)
			{
				// A track that fails three times stays silent, so a missing resource or a device
				// that can't play cannot hold the caller here. Each attempt first releases the
				// previous or half-built player.
				success = true;

				// 이전 음악을 종료하고 메모리 해제
				release();

				try
				{
					// 지정된 경로에서 MIDI 파일을 읽어옴
					stream = getClass().getResourceAsStream(trackPath);

					// 음악을 재생할 수 있도록 Player 객체 생성
					player = Manager.createPlayer(stream, mimeType);
					// Player must be realized and prefetched before start.
					player.realize();
					player.prefetch();

					// 무한 반복 설정 (endless loop)
					player.setLoopCount(-1);

					// 음량 조절을 위한 VolumeControl 설정
					VolumeControl vc = (VolumeControl) player
							.getControl("VolumeControl");
					// Level range is 0-100. A player without a VolumeControl plays at its own level.
					if (vc != null)
						vc.setLevel(50);

					// 음악 재생 시작
					player.start();
				}
				catch (Exception e)
				{
					// 예외 발생 시 오류 메시지 출력
					e.printStackTrace();

					// 실패 시 다시 루프 실행
					success = false;
				}
			}
		}
	}



	/*
	 * ------------------------------------------------------------------------
	 * 음악 리소스 해제 메서드
	 * -----------------------------------------------------------------------
	 */
	public final synchronized void release()
	{
		try
		{
			// 음악 플레이어가 실행 중이라면
			if (player != null)
			{
				// 음악을 중지하고 메모리에서 해제
				player.stop();
				// Stop comes before close. Nulling player makes a repeated release() skip it.
				player.close();
				player = null;
			}

			// 스트림 참조 해제
			if (stream != null)
			{
				stream.close();
				stream = null;
			}
		}
		catch (Exception e)
		{
			// 예외 발생 시 오류 메시지 출력
			e.printStackTrace();
		}

		// 가비지 컬렉션 요청 후 다른 스레드에 실행 양보
		System.gc();
		// Yielding after the collection hint lets other threads run before a new player is built.
		Thread.yield();
	}
}
