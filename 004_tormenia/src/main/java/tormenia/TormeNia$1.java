package tormenia;
