/*
 * Holds one temperature, always stored in Celsius. The setters convert their unit into Celsius,
 * and the getters convert it out again, each passing the result through StringUtil.ToOneDecimal
 * and parsing it back to a double. GetTemperature and GetCelsius(type, value) dispatch on
 * TemperatureUnitType, and any unmatched or null type is handled as Celsius.
 */
package com.obvania.utils;

import com.obvania.devices.TemperatureUnitType;

public class TemperatureUnitTypeUtil {

	/**
	 * @摄氏温度
	 */
	private double _Temperature;

	/**
	 * 构造函数
	 */
	public TemperatureUnitTypeUtil() {
		// The no-arg constructor starts at -1000 Celsius, so getters called before any setter
		// return values derived from -1000.
		_Temperature = -1000;
	}

	/**
	 * 构造函数
	 * 
	 * @param celsius
	 *            默认取摄氏温度
	 */
	public TemperatureUnitTypeUtil(double celsius) {
		_Temperature = celsius;
	}
	
	/**
	 * celsius
	 * @return
	 */
	public double GetCelsius() {
		return Double.parseDouble(StringUtil.ToOneDecimal(_Temperature));
	}

	/**
	 * fahrenheit
	 * @return
	 */
	public double GetFahrenheit() {
		return Double.parseDouble(StringUtil.ToOneDecimal((_Temperature * 1.8)
				+ 32));
	}

	public void SetFahrenheit(double fahrenheit) {
		// For example, 212 gives (212 - 32) / 1.8 = 100 Celsius.
		_Temperature = (fahrenheit - 32) / 1.8;
	}

	/**
	 * kelvin
	 * @return
	 */
	public double GetKelvin() {
		return Double.parseDouble(StringUtil.ToOneDecimal(_Temperature + 273.15));
	}

	/**
	 * kelvin
	 * @param kelvin
	 */
	public void SetKelvin(double kelvin) {
		_Temperature = kelvin - 273.15;
	}

	/**
	 * rankine
	 * @return
	 */
	public double GetRankine() {
		// Fahrenheit plus 459.67, so 0 Celsius gives 32 + 459.67 = 491.67.
		return Double.parseDouble(StringUtil.ToOneDecimal((_Temperature * 1.8)
				+ 32 + 459.67));
	}

	/**
	 * rankine
	 * @param rankine
	 */
	public void SetRankine(double rankine) {
		// This undoes GetRankine in reverse order: remove 459.67, remove 32, then divide by 1.8.
		_Temperature = ((rankine - 459.67) - 32) / 1.8;
	}

	/**
	 * reaumur
	 * @return
	 */
	public double GetReaumur() {
		// For example, 100 Celsius gives 80.
		return Double.parseDouble(StringUtil.ToOneDecimal(_Temperature * 0.8));
	}

	/**
	 * reaumur
	 * @param reaumur
	 */
	public void SetReaumur(double reaumur) {
		_Temperature = reaumur / 0.8;
	}
	
	/**
	 * get temperature
	 * @param temperatureUnitType
	 * @return
	 */
	public double GetTemperature(TemperatureUnitType temperatureUnitType) {
		if(temperatureUnitType == TemperatureUnitType.F) {
			return GetFahrenheit();
		}
		else if(temperatureUnitType == TemperatureUnitType.K) {
			return GetKelvin();
		}
		else if(temperatureUnitType == TemperatureUnitType.R) {
			return GetRankine();
		}
		else if(temperatureUnitType == TemperatureUnitType.Re) {
			return GetReaumur();
		}
		
		return GetCelsius();
	}
	
	/**
	 * Celsius
	 * @param temperatureUnitType
	 * @param temperature
	 * @return
	 */
	public double GetCelsius(TemperatureUnitType temperatureUnitType, double temperature) {
		// This overwrites the stored temperature, so later getter calls on this instance see the
		// new value.
		if(temperatureUnitType == TemperatureUnitType.F) {
			SetFahrenheit(temperature);
		}
		else if(temperatureUnitType == TemperatureUnitType.K) {
			SetKelvin(temperature);
		}
		else if(temperatureUnitType == TemperatureUnitType.R) {
			SetRankine(temperature);
		}
		else if(temperatureUnitType == TemperatureUnitType.Re) {
			SetReaumur(temperature);
		}
		else
		{
			_Temperature = temperature;
		}
		
		return GetCelsius();
	}
}
