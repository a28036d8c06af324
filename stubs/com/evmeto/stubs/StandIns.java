package com.evmeto.stubs;

/**
 * Starts the AWS, FTP and JMS stand-ins on fixed 127.0.0.1 ports and prints the settings that
 * point the example at them. It runs until stopped.
 */
public class StandIns {

	public static void main(String[] args) throws Exception {
		AwsStub aws = new AwsStub(4566);
		new FtpStub(2121).start();
		JmsStub.start(61616);
		System.out.println("Stand-ins started. Settings for the example:");
		System.out.println("-Daws.endpointUrl=" + aws.url() + " -Daws.region=us-east-1 -Dftp.host=127.0.0.1 -Dftp.port=2121 -Djms.url=tcp://127.0.0.1:61616");
		Thread.currentThread().join();
	}

}
