package ru.fentenor.truealarmfree.vibrator;

import android.content.Context;
import android.os.Vibrator;

public class Vibro {
	Vibrator v;
	Context context;
	private static Vibro instance;

	public Vibro(Context c) {
		context = c;
		v = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public static Vibro getInstance(Context ctx){
		if (instance==null){
			// Only the first caller's context is kept; later contexts are ignored.
			instance = new Vibro(ctx);
		}
		return instance;
	}
//Строим паттерн вибрирования. Первое значение - стартовая пауза, следующие значения 1 и 2 паттерн, повторяемый с начала
	public void startVibro(){
		long[] pattern = {0,2000,1000};
		// Repeat index 0 loops the whole pattern endlessly until stopVibro cancels it.
		v.vibrate(pattern, 0);
	}
//Останавливает вибрацию
	public void stopVibro() {		
		v.cancel();
	}
}
